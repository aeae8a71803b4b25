package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.message.command.ArrestSavePendingRequest;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.events.police.PoliceAlertEvent;
import privabex.engine.client.events.police.PoliceArrestEvent;
import privabex.engine.client.events.police.PoliceChaseEvent;
import privabex.engine.client.events.police.PoliceSearchEvent;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.BoardGraphSprite;
import privabex.engine.client.sprite.ProgressSprite2;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.ui.dialog.CrimeListDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * An officer that opens, runs and ends arrests on top of Enemy. Each officer holds at most one
 * ArrestRecord of its own in arrest, and may also back up a squad member through partner. The
 * stages are driven from policeStateManager, and the handlers tell them apart by the record's stamps
 * (arrestedAt, completedAt), which stay zero until reached.
 */
public abstract class Police extends Enemy implements Assignable {
    public static String label = new String(new char[]{(char) Math.abs(112), (char) Math.abs(111), 'l',
            (char) (int) Math.abs(105.0), (char) Math.abs(99), 'e', (char) Math.abs(111), 'f',
            (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105L), (char) Math.abs(99), 'e',
            (char) (int) Math.abs(114L)});
    /**
     * Length handed to every ProgressSprite2 that beginArrest creates, so it sets how long the
     * warning stopwatch runs. It is public, static and mutable, so a change applies to every later
     * warning by any officer.
     */
    public static long callbackDelay = 10000L;
    /**
     * Math.round(373.33334F) gives 373. isNearPlayer compares the straight-line distance with a
     * strict less-than, so a suspect 372.9 away counts as near and one 373.0 away does not. This
     * one radius decides when the approach ends, when a following partner draws and when the
     * officer goes prone.
     */
    private static final int proximityRange = Math.round(373.33334F);
    /**
     * Static, so one monitor serializes the check-and-open sequence of every officer: the clash
     * listener, canTargetPlayers and createAttackState each test arrest == null and call setArrest
     * inside it. Without it two callers could both pass the null test for one officer, and the
     * second setArrest would throw.
     */
    private static Object arrestLock = new Object();
    /**
     * The officer's own arrest, or null when it has none. It is assigned only in setArrest, which
     * refuses to replace a live record, and set back to null only at the end of cancelArrest.
     * Other officers read it through their partner field to follow this one's stages.
     */
    private volatile ArrestRecord arrest;
    /**
     * Squad member whose arrest this officer backs up. The PoliceArrestEvent listener sets it when
     * an officer of the same state group opens an arrest while this one has none, and the
     * route-following handler clears it once that partner's arrest is gone. The following-state
     * handlers read it without a null test, so they depend on being entered only while it is set.
     */
    private volatile Police partner;
    /**
     * Stored by setHighlighted and read back by isInvulnerable; nothing else in this class writes
     * it.
     */
    private boolean detained;
    /**
     * Rate limit for rebuilding follow routes: the approach handlers call buildFollowRoute only
     * when isElapsed is true for this throttle, not on every state update.
     */
    private Throttle throttle = new Throttle(333);
    /**
     * Police-specific reactions, one overload per state type. A handler returns the state to
     * switch to, or null to leave the decision to Enemy's handling through
     * super.applyStateTransition and super.resolveTransition. The handlers that throw
     * IllegalStateException cover states that are an error for an officer, such as transacting or
     * panicking.
     */
    private StateManagerPolice policeStateManager = new StateManagerPolice() {
        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition, AbstractPlayer.StateIdle state) {
            // An exact class match, not instanceof, so a subclass of StateIdle, such as the two
            // moving-to-arrest states, does not match. A plain idle officer with no pending
            // transition starts walking its pedestrian route, and the route-following handler is
            // where arrests are picked up.
            if (transition == null && state.getClass().equals(AbstractPlayer.StateIdle.class)) {
                return new AI.AIStateFollowingPedestrianRoute(state.character);
            }

            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateDrawingNoVehicle state) {
            // Returning null here and in the similar handlers below defers drawing, holstering,
            // shooting and the like to the default handling.
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateDrawingInVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateHolsteringNoVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateHolsteringInVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateTransacting state) {
            // Entering either transaction state is an error for an officer, so both handlers throw
            // instead of returning a state.
            throw new IllegalStateException();
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateWaitingForTransaction state) {
            throw new IllegalStateException();
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateShootingNoVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateShootingInVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                PoliceStateArrestingMovingToArrest state) {
            // A remote suspect that is no longer in the map's remote player table cannot be
            // approached. The arrest is cancelled with byServer false, which also removes the
            // pending entry on the server, and the null test just below then sends the officer
            // back to idle.
            if (Police.this.arrest != null && Police.this.arrest.getSuspect().getPlayer() instanceof RemotePlayerAbstract) {
                if (!MapScreen.getInstance().getMap().getRemotePlayers()
                        .containsKey(Police.this.arrest.getSuspect().getPlayer().getEntityId())) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(111L), (char) Math.abs(117),
                            (char) (int) Math.abs(108.0), 'd', ' ', (char) (int) Math.abs(110.0F), 'o',
                            (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0F),
                            'n', ' ', 'c', (char) (int) Math.abs(111L), 'm', 'p', 'l', (char) Math.abs(101),
                            (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111), 'n', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), (char) Math.abs(114),
                            (char) (int) Math.abs(114.0), 'e', 's', (char) Math.abs(116), (char) (int) Math.abs(32.0), 'b',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99L), (char) Math.abs(97),
                            (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(101L), ' ', 'r', 'e',
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F),
                            (char) (int) Math.abs(101.0F), ' ', 's', (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(99.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                            (char) Math.abs(105), (char) (int) Math.abs(115L), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(101.0), (char) Math.abs(44), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(109L), 'a', 'r', (char) Math.abs(107), 'i', (char) (int) Math.abs(110.0),
                            (char) Math.abs(103), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                            (char) Math.abs(114), 'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L),
                            (char) Math.abs(97), 'i', (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(100.0F)}));

                    Police.this.cancelArrest(false);
                }
            }

            // Reached when the arrest was cancelled above or by another path while the officer was
            // on its way. Returning plain idle puts the officer back into route following through
            // the StateIdle handler.
            if (Police.this.arrest == null) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) Math.abs(114),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) Math.abs(115),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), (char) Math.abs(115), 'e',
                        (char) Math.abs(101), 'm', (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(116.0F), 'o',
                        ' ', (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F), 'v',
                        (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) Math.abs(98), (char) Math.abs(101),
                        'e', 'n', (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(110.0F), 'c', (char) (int) Math.abs(101.0), 'l', (char) Math.abs(108),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), (char) Math.abs(32),
                        (char) (int) Math.abs(119L), 'h', 'i', (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(101.0), ' ', 'm', (char) Math.abs(111), (char) (int) Math.abs(118L),
                        (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103),
                        (char) (int) Math.abs(32L), (char) Math.abs(116), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0), 'a', (char) (int) Math.abs(114L),
                        'n', (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
                        (char) Math.abs(32), (char) (int) Math.abs(112.0), (char) Math.abs(111),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), (char) Math.abs(116),
                        (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(44.0), ' ', 'a',
                        (char) (int) Math.abs(98.0F), (char) Math.abs(111), (char) (int) Math.abs(114L), 't',
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)}));

                return new AbstractPlayer.StateIdle(state.character);
            } else if (Police.this.isNearPlayer(Police.this.arrest.suspect.player)) {
                Police.this.arrest.arrestedAt = System.currentTimeMillis();
            } else if (Police.this.throttle.isElapsed()
                    && Police.this.isFarFromFollowedPlayer(Police.this.arrest.getSuspect().player)) {
                // Still out of range: at most once per throttle period, and only when
                // isFarFromFollowedPlayer is true for the suspect, a new follow route is built to
                // the spot that findArrestPosition picks.
                Police.this.buildFollowRoute(Police.this.arrest.suspect.player,
                        Police.this.findArrestPosition(Police.this.arrest.getSuspect().player));
            }

            // The warning stage: a stamped arrest makes the officer draw on the suspect, shows the
            // spoken warning with a stopwatch and reports the warning, all within this one call.
            if (Police.this.arrest.arrestedAt > 0L) {
                // pickRandomPair returns two lines from getAnimationNames; index 0 is shown when
                // multiplayer is enabled and index 1 otherwise, while the message below carries
                // both lines.
                String[] bothAnimationNames = Utterances.pickRandomPair(Police.this.getAnimationNames());

                String animationName;
                if (PrivabexEngineCoreLoader.getInstance().isMultiplayerEnabled()) {
                    animationName = bothAnimationNames[0];
                } else {
                    animationName = bothAnimationNames[1];
                }

                // Two parallel lists built in one loop: the players go to beginArrest and their
                // entity ids go into the ArrestWarningGiven message.
                List<AbstractPlayer> accomplices = new ArrayList<AbstractPlayer>();
                List<Long> accompliceIds = new ArrayList<Long>();

                for (ArrestRecord.Suspect accomplice : Police.this.arrest.getAccomplices()) {
                    accomplices.add(accomplice.getPlayer());
                    accompliceIds.add(accomplice.getPlayer().getEntityId());
                }

                // beginArrest halts the suspect and accomplices and starts the stopwatch; the
                // callback stores the created ProgressSprite2 in warningSprite, which the prone
                // handler and isAnimationDone later test for expiry. The record's fine and bounty
                // fill beginArrest's numProducts and numCash parameters in that order.
                beginArrest(Police.this, animationName, Police.this.arrest.getSuspect().player, accomplices,
                        Police.this.arrest.getId(), Police.this.arrest.getCrimesByPlayer(), Police.this.arrest.getFine(),
                        Police.this.arrest.getBounty(), new CallbackParam<ProgressSprite2>() {
                            @Override
                            public void perform(ProgressSprite2 sprite) {
                                Police.this.arrest.warningSprite = sprite;
                            }
                        });

                // PoliceChaseEvent goes to local listeners, and ArrestWarningGiven is sent through
                // MapScreen with the same arrest, its crimes keyed by entity id through
                // mapByPlayerId.
                EventSource.fire(new PoliceChaseEvent(Police.this.arrest));
                MapScreen.getInstance().sendMessage(new CometMessagePlayer.ArrestWarningGiven(Police.this.arrest.getId(),
                        Police.this.getEntityId(), Police.this.getCharacter().getPosition(),
                        Police.this.arrest.getSuspect().getPlayer().getEntityId(), accompliceIds, bothAnimationNames[0],
                        bothAnimationNames[1], ArrestRecord.mapByPlayerId(Police.this.arrest.getCrimesByPlayer()),
                        Police.this.arrest.getFine(), Police.this.arrest.getBounty()));

                // The suspect's position at warning time; the prone handler treats a move of more
                // than 50 on either axis from here as resisting.
                Police.this.arrest.lastPosition = new Position(Police.this.arrest.suspect.player.getX(),
                        Police.this.arrest.suspect.player.getY());

                // Drawing on the suspect ends the approach; going prone is chosen later by the
                // IdleWithWeapon handler, once arrestedAt is set and the officer is still within
                // range.
                return (AbstractPlayer.CharacterState) Police.this.createStateDrawing(Police.this.arrest.suspect.player, false);
            } else if (Police.this.arrest.getSuspect().getPlayer().isDead() && !Police.this.hasWayPoints()) {
                Police.this.arrest.arrestedAt = System.currentTimeMillis();

                return new PoliceStateArrestingCompleting(state.character, Police.this.arrest.getSuspect().getPlayer());
            }

            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                PoliceStateArrestingMovingToArrestFollowing state) {
            // Following a partner who is still approaching. While the partner is neither prone nor
            // drawing, this officer closes in on the partner's suspect; once the partner is in
            // either of those states, this officer draws on the same suspect at once, without a
            // range check.
            if (!(Police.this.partner.getCurrentState() instanceof PoliceStateArrestingProne)
                    && !(Police.this.partner.getCurrentState() instanceof AbstractPlayer.StateDrawingNoVehicle)) {
                // The partner's arrest ended before it reached the suspect, so the follower drops
                // back to idle.
                if (Police.this.partner.arrest == null) {
                    return new AbstractPlayer.StateIdle(state.character);
                }

                // The near test runs only when the throttle has elapsed and
                // isFarFromFollowedPlayer is true; then a follower within 373 of the suspect draws
                // on it and one further out gets a new follow route. Otherwise it keeps its
                // current route and the handler returns null.
                if (Police.this.throttle.isElapsed()
                        && Police.this.isFarFromFollowedPlayer(Police.this.partner.arrest.getSuspect().player)) {
                    if (Police.this.isNearPlayer(Police.this.partner.arrest.getSuspect().player)) {
                        Log.debug(new String(new char[]{'P', (char) (int) Math.abs(97.0), 'r', (char) Math.abs(116), 'n',
                                'e', (char) Math.abs(114), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0),
                                'r', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(119.0),
                                (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(119L),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(110L), ',', (char) (int) Math.abs(32.0F),
                                (char) Math.abs(105), (char) (int) Math.abs(110L), ' ',
                                (char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(32.0F), 'o', (char) Math.abs(102),
                                (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(117.0),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(116.0F)}));

                        return (AbstractPlayer.CharacterState) Police.this
                                .createStateDrawing(Police.this.partner.arrest.getSuspect().getPlayer(), false);
                    } else {
                        Police.this.buildFollowRoute(Police.this.partner.arrest.getSuspect().player,
                                Police.this.findArrestPosition(Police.this.partner.arrest.getSuspect().player));
                    }
                }

                return null;
            }

            Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'a', (char) Math.abs(114),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(110.0), 'e', (char) Math.abs(114),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(100L), (char) Math.abs(114), 'a',
                    (char) (int) Math.abs(119.0), (char) (int) Math.abs(105L), 'n', (char) Math.abs(103), ' ', 'w',
                    (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(111L), 'n', ',', ' ', (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(111.0), (char) Math.abs(119), (char) Math.abs(105),
                    (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(114), 'r', (char) (int) Math.abs(101.0F), 's', (char) Math.abs(116), 'i',
                    (char) Math.abs(110), 'g', (char) Math.abs(32), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(102L), 'i', 'c', (char) (int) Math.abs(101L),
                    'r'}));

            return (AbstractPlayer.CharacterState) Police.this
                    .createStateDrawing(Police.this.partner.arrest.getSuspect().getPlayer(), false);
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition, PoliceStateArrestingProne state) {
            // The same departure test as in the approach, but here cancelArrest(true) is used, so
            // no pending-removal request goes to the server.
            if (Police.this.arrest != null && Police.this.arrest.getSuspect().getPlayer() instanceof RemotePlayerAbstract) {
                if (!MapScreen.getInstance().getMap().getRemotePlayers()
                        .containsKey(Police.this.arrest.getSuspect().getPlayer().getEntityId())) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(67L), 'o', 'u', 'l', (char) (int) Math.abs(100.0),
                            (char) Math.abs(32), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
                            (char) Math.abs(111), 'n', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(101L),
                            (char) Math.abs(32), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(111L), (char) Math.abs(110), (char) (int) Math.abs(101.0F), ' ',
                            (char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(97L), 't', (char) (int) Math.abs(101L),
                            (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0),
                            (char) Math.abs(32), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0),
                            (char) Math.abs(114), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(116), ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F), 'u', (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(109), 'o', (char) Math.abs(116),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(117.0), 's', (char) Math.abs(112), 'e', (char) (int) Math.abs(99L), 't',
                            ' ', (char) (int) Math.abs(105.0F), 's', ' ', (char) Math.abs(103),
                            (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(44.0),
                            ' ', 'm', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(107L), (char) (int) Math.abs(105.0F), 'n', 'g',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) Math.abs(114),
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), 't',
                            (char) Math.abs(32), (char) (int) Math.abs(97.0F), 's', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(115.0F), 'u', (char) (int) Math.abs(99.0), 'c',
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(102.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0)}));

                    Police.this.cancelArrest(true);
                }
            }

            // If the arrest disappeared while prone, the officer stays armed in
            // StateIdleWithWeaponNoVehicle instead of going back to its route.
            if (Police.this.arrest == null) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), 'r', (char) Math.abs(114),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), 't', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F), 'e', (char) (int) Math.abs(109.0F),
                        (char) Math.abs(115), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0), 'h', 'a', 'v',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0), 'e',
                        'e', (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), (char) Math.abs(99),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) Math.abs(99),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), ' ', (char) Math.abs(119),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108.0F),
                        'e', ' ', 'o', (char) Math.abs(102), (char) (int) Math.abs(102.0), 'i',
                        (char) (int) Math.abs(99L), 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
                        (char) Math.abs(112), 'r', (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(101.0), ',', ' ', (char) Math.abs(97), (char) (int) Math.abs(98L),
                        (char) (int) Math.abs(111L), (char) Math.abs(114), (char) Math.abs(116), 'i',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)}));

                return new AbstractPlayer.StateIdleWithWeaponNoVehicle(state.character);
            } else if (transition != null) {
                return getTransition(transition, PoliceStateArrestingCompleting.class);
            }

            // A suspect that reports armed and is not mid-draw is charged with assault during
            // arrest, which also removes any resisting charge. releaseSuspect makes it a pending
            // target and marks the record resolved, and the officer leaves the prone state still
            // armed.
            if (Police.this.arrest.getSuspect().player.isArmed() && !Police.this.arrest.getSuspect().player.isDrawing()) {
                Log.debug(new String(new char[]{'S', 'u', (char) (int) Math.abs(115L), (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(101.0F), 'c', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(104.0), 'a', (char) Math.abs(115), (char) Math.abs(32),
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(119L),
                        (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0), (char) Math.abs(111),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(44L), ' ', 'a', (char) (int) Math.abs(116L),
                        't', (char) (int) Math.abs(97.0), 'c', 'k', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L)}));

                Police.this.arrest.addCrime(Crime.ASSAULT_DURINGARREST);
                Police.this.releaseSuspect(Police.this.arrest);

                return new AbstractPlayer.StateIdleWithWeaponNoVehicle(state.character);
            }

            // The suspect must stay within 50 pixels of where the warning was given
            if (Math.abs(Police.this.arrest.getSuspect().player.getX() - Police.this.arrest.lastPosition.getRoundedX()) > 50
                    || Math.abs(Police.this.arrest.getSuspect().player.getY() - Police.this.arrest.lastPosition.getRoundedY()) > 50) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(117L), 's',
                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(99L),
                        (char) Math.abs(116), ' ', (char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(118.0),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(44.0), ' ', 'a',
                        (char) (int) Math.abs(116.0), 't', 'a', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0),
                        'i', (char) Math.abs(110), (char) (int) Math.abs(103L)}));

                // Moving away counts as resisting. The distance is tested per axis against
                // lastPosition, so the allowed area is a square: 50 right and 50 down still
                // passes, 51 on either axis does not. warned is set, so a lone officer gives the
                // arrest up in the IdleWithWeapon handler, and setRoute counts later chase
                // routes.
                Police.this.arrest.addCrime(Crime.RESISTING);
                Police.this.arrest.setWarned(true);
                Police.this.releaseSuspect(Police.this.arrest);

                return new AbstractPlayer.StateIdleWithWeaponNoVehicle(state.character);
            } else if (!(Police.this.arrest.warningSprite != null && Police.this.arrest.warningSprite.isExpired())
                    && !Police.this.arrest.getSuspect().getPlayer().isDead()) {
                return null;
            }

            Log.debug(new String(new char[]{(char) (int) Math.abs(87L), 'a', 'r', 'n', (char) (int) Math.abs(105.0),
                    (char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(116.0F), (char) Math.abs(105), 'm', (char) Math.abs(101), 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(120L),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0F),
                    (char) Math.abs(32), 'p', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), 'c',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(101L), (char) Math.abs(100),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(119L), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L),
                    (char) Math.abs(97), (char) (int) Math.abs(114.0F), 'r', 'e', (char) Math.abs(115),
                    (char) (int) Math.abs(116.0)}));

            // When the suspect is still present, completeArrest stamps completedAt and, through
            // concludeArrest, calls handlePlayer, whose transitionTo moves this officer into
            // PoliceStateArrestingCompleting; this handler itself returns null.
            Police.this.completeArrest();
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                PoliceStateArrestingProneFollowing state) {
            // A follower holds its prone position until the partner's arrest is cleared, then
            // starts holstering.
            if (Police.this.partner.arrest == null) {
                return (AbstractPlayer.CharacterState) Police.this.beginHolstering(false);
            }

            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                PoliceStateArrestingCompleting state) {
            // While completing, a pending transition is handed to getTransition with
            // StateIdleWithWeaponNoVehicle.class; otherwise the officer waits here.
            if (transition != null) {
                return getTransition(transition, AbstractPlayer.StateIdleWithWeaponNoVehicle.class);
            } else if (Police.this.arrest != null && Police.this.arrest.getSuspect().getPlayer() instanceof RemotePlayerAbstract) {
                if (!MapScreen.getInstance().getMap().getRemotePlayers()
                        .containsKey(Police.this.arrest.getSuspect().getPlayer().getEntityId())) {
                    Log.debug(new String(new char[]{(char) Math.abs(67), 'o', 'u', (char) (int) Math.abs(108L), 'd', ' ',
                            (char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                            'c', (char) Math.abs(111), 'm', (char) Math.abs(112), (char) (int) Math.abs(108.0F),
                            (char) Math.abs(101), (char) Math.abs(116), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(114L),
                            (char) Math.abs(114), 'e', (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(99L), (char) Math.abs(97),
                            (char) Math.abs(117), 's', (char) Math.abs(101), ' ', (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(109), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 's',
                            'u', (char) (int) Math.abs(115.0), 'p', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32L), (char) Math.abs(103),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), (char) Math.abs(101), ',',
                            (char) (int) Math.abs(32.0), (char) Math.abs(109), 'a', 'r', (char) (int) Math.abs(107.0F),
                            (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L), 'e',
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(97.0), 's', ' ', (char) Math.abs(115), 'u', (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(99.0), (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(115), 'f', (char) (int) Math.abs(117.0), (char) (int) Math.abs(108.0)}));

                    Police.this.cancelArrest(true);
                }
            }

            // The record is cleared either by the departure test above or by the done callback
            // that completeArrest gives to concludeArrest, which calls cancelArrest(true); either
            // way the officer then holsters.
            if (Police.this.arrest == null) {
                return new AbstractPlayer.StateHolsteringNoVehicle(state.character);
            }

            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AI.AIStateFollowingPedestrianRoute state) {
            // Only with no pending transition does route following look for work. An arrest with
            // neither arrestedAt nor completedAt stamped sends the officer into the approach; a
            // stamped arrest leaves it here and falls through to the target scan.
            if (transition == null) {
                if (Police.this.arrest != null) {
                    if (Police.this.arrest.arrestedAt == 0L && Police.this.arrest.completedAt == 0L) {
                        return new PoliceStateArrestingMovingToArrest(state.character);
                    }
                } else if (Police.this.partner != null) {
                    if (Police.this.partner.getCurrentState() instanceof PoliceStateArrestingMovingToArrest) {
                        return new PoliceStateArrestingMovingToArrestFollowing(state.character);
                    }
                    if (Police.this.partner.getCurrentState() instanceof PoliceStateArrestingProne) {
                        Police.this.setRoute(null);
                        Police.this.faceTowards(Police.this.partner.arrest.getSuspect().getPlayer());
                        return new PoliceStateArrestingProneFollowing(state.character);
                    }
                    if (Police.this.partner.arrest == null) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101),
                                (char) (int) Math.abs(101.0), (char) Math.abs(109), (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(32.0), 'p', 'a', (char) Math.abs(114), (char) Math.abs(116),
                                (char) Math.abs(110), (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(39.0F),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), 't', (char) Math.abs(32),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'o',
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0F),
                                (char) (int) Math.abs(108L), 'e', 't', 'e', (char) (int) Math.abs(44L), ' ',
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) Math.abs(115), 'e',
                                't', (char) (int) Math.abs(32.0F), (char) Math.abs(97), 'r',
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 's', 't', ' ',
                                (char) (int) Math.abs(112.0), (char) Math.abs(97), (char) Math.abs(114), 't', 'n',
                                (char) (int) Math.abs(101.0), 'r'}));
                        // The only place partner is cleared; afterwards the next PoliceArrestEvent
                        // from the state group can assign a new one.
                        Police.this.partner = null;
                    }
                }

                // enemies is cleared before it is refilled, so threats from an earlier update do
                // not carry into scanForTargets, which also gets the human player's armed and
                // drawing flags.
                Police.this.enemies.clear();
                Police.this.collectNearbyThreats(Police.this.enemies, true);
                Police.this.scanForTargets(Police.this.enemies, Police.this.getMapInstance().getHumanPlayer().isArmed(),
                        Police.this.getMapInstance().getHumanPlayer().isDrawing());
            }

            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition, AI.AIStatePanicked state) {
            throw new IllegalStateException();
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateDeadDyingComplete state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateDeadFalling state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateDriving state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateHitByVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateIdleInVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateIdleWithWeaponInVehicle state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateIdleWithWeaponNoVehicle state) {
            // Checks that can give up an arrest, tried in order, each returning null right after
            // cancelling.
            if (Police.this.arrest != null) {
                // Give up when nothing has happened on the arrest for 30 seconds
                if (System.currentTimeMillis() - Math.max(Police.this.arrest.lastChaseTime,
                        Math.max(Police.this.arrest.completedAt, Math.max(Police.this.arrest.timer, Police.this.arrest.arrestedAt))) > 30000L
                        && (Police.this.getState() == null || !Police.this.getState().isEngaged())) {
                    Log.debug(new String(new char[]{'T', (char) (int) Math.abs(105L), 'm', (char) (int) Math.abs(105L), 'n',
                            (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'o', (char) Math.abs(117),
                            (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(97.0), 'r', 'r',
                            'e', (char) (int) Math.abs(115.0), (char) Math.abs(116)}));
                    // The idle time is measured from the latest of lastChaseTime, completedAt,
                    // timer and arrestedAt, so any new stamp restarts it. For example, an arrest
                    // opened at 100000 and warned at 110000 with no chase is cancelled at the
                    // first update after 140000, provided the state group is absent or not
                    // engaged; cancelArrest(false) also withdraws the pending entry on the server.
                    Police.this.cancelArrest(false);
                    return null;
                }
                if (Police.this.arrest.getSuspect().getPlayer() instanceof MultiplayerRemotePlayer
                        && !MapScreen.getInstance().getMap().getRemotePlayers()
                        .containsKey(Police.this.arrest.getSuspect().getPlayer().getEntityId())) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97L),
                            (char) Math.abs(110), (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
                            (char) Math.abs(108), 'l', (char) (int) Math.abs(105L), 'n', 'g',
                            (char) (int) Math.abs(32.0), (char) Math.abs(97), (char) (int) Math.abs(114L),
                            (char) Math.abs(114), (char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(116.0F),
                            (char) (int) Math.abs(32.0), (char) Math.abs(40), (char) (int) Math.abs(109.0),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(107L),
                            (char) (int) Math.abs(105L), 'n', 'g', (char) Math.abs(32), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(115), (char) (int) Math.abs(32L), (char) (int) Math.abs(115L), 'u',
                            (char) (int) Math.abs(99.0), (char) Math.abs(99), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(102L), 'u',
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(41.0), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(111L), 'n', ' ', 'r', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0), 't',
                            (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(112.0), 'l', 'a',
                            (char) Math.abs(121), (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), 't',
                            (char) (int) Math.abs(32.0F), (char) Math.abs(108), 'e', (char) (int) Math.abs(102.0), 't',
                            (char) (int) Math.abs(32.0), 't', 'h', 'e', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(103.0F), 'a', 'm', (char) Math.abs(101), (char) (int) Math.abs(32L),
                            '['}) + Police.this.arrest.getSuspect() + new String(new char[]{(char) (int) Math.abs(93L)}));
                    // Unlike the timeout, a MultiplayerRemotePlayer suspect missing from the map
                    // is cancelled with byServer true, so no pending-removal request is sent.
                    Police.this.cancelArrest(true);
                    return null;
                }
                if (Police.this.getCompanions().isEmpty() && Police.this.arrest != null && Police.this.arrest.warned
                        && !Police.this.arrest.getSuspect().getPlayer().isDead() && Police.this.arrest.completedAt == 0L) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101.0), 'e',
                            (char) (int) Math.abs(109L), (char) (int) Math.abs(115L), ' ', 'f', 'i',
                            (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(100.0F), (char) Math.abs(32),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(32.0), (char) Math.abs(100), (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'o',
                            (char) Math.abs(108), 'i', 'c', 'e', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(114.0), 'e', 's',
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(47L), (char) (int) Math.abs(99.0), 'h',
                            (char) Math.abs(97), 's', 'e', ',', (char) Math.abs(32), (char) (int) Math.abs(99L),
                            (char) Math.abs(97), (char) (int) Math.abs(110.0), 'c', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) Math.abs(32),
                            (char) Math.abs(97), (char) Math.abs(114), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101L), 's', 't'}));
                    // A lone officer gives up once the suspect has been warned, is alive and was
                    // not completed; warned is set when the suspect moves off during the prone
                    // stage.
                    Police.this.cancelArrest(false);
                    return null;
                }
            }

            // Pending transitions are resolved only after the give-up checks, so a cancelled
            // arrest returns null before getTransition is consulted.
            if (transition != null) {
                return getTransition(transition, PoliceStateArrestingCompleting.class);
            }

            if (Police.this.arrest != null) {
                // A suspect that dies after the warning is completed here once the officer has no
                // waypoints; the completedAt == 0 test keeps completeArrest from running twice for
                // one record.
                if (Police.this.arrest.getArrestedAt() > 0L && Police.this.arrest.completedAt == 0L
                        && Police.this.arrest.getSuspect().getPlayer().isDead() && !Police.this.hasWayPoints()) {
                    Police.this.completeArrest();
                } else if (!(state instanceof PoliceStateArrestingProne)
                        && !(state instanceof PoliceStateArrestingProneFollowing) && Police.this.arrest.getArrestedAt() > 0L
                        && !Police.this.arrest.resolved && Police.this.arrest.completedAt == 0L) {
                    // Otherwise an arrest with arrestedAt stamped that is neither resolved nor
                    // completed puts the officer into the prone state once it is within 373 of the
                    // suspect. When the state passed in is one of the two prone states, the
                    // instanceof tests skip this branch so no new prone state replaces it.
                    if (Police.this.isNearPlayer(Police.this.arrest.suspect.player)) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), 'o', 'l', (char) (int) Math.abs(105.0F),
                                'c', (char) (int) Math.abs(101.0), ' ', (char) Math.abs(103), 'o',
                                (char) (int) Math.abs(105.0F), 'n', 'g', (char) (int) Math.abs(32L), 'i',
                                (char) (int) Math.abs(110.0), 't', 'o', (char) Math.abs(32), (char) Math.abs(119),
                                (char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(47.0F), (char) Math.abs(112), (char) Math.abs(114),
                                (char) (int) Math.abs(111L), (char) Math.abs(110), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(32.0), (char) Math.abs(112), (char) (int) Math.abs(111.0),
                                (char) Math.abs(115), 'i', 't', (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                                (char) (int) Math.abs(110.0)}));
                        return new PoliceStateArrestingProne(state.character);
                    }
                }
            }

            // Partner handling mirrors the route-following handler, with the weapon already out: a
            // prone partner is joined unless this officer is already prone-following, and once the
            // partner's arrest is cleared and no waypoints remain, the officer holsters.
            if (Police.this.partner != null) {
                if (Police.this.partner.getCurrentState() instanceof PoliceStateArrestingProne
                        && !(state instanceof PoliceStateArrestingProneFollowing)) {
                    Police.this.setRoute(null);
                    Police.this.faceTowards(Police.this.partner.arrest.getSuspect().getPlayer());
                    return new PoliceStateArrestingProneFollowing(state.character);
                }
                if (Police.this.partner.arrest == null && !Police.this.hasWayPoints()) {
                    return (AbstractPlayer.CharacterState) Police.this.beginHolstering(false);
                }
            } else {
                // With no partner, planAttack runs; the override below skips the attack while this
                // officer holds an arrest.
                Police.this.planAttack();
            }

            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateInjuryFlynching state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                AbstractPlayer.StateOffscreen state) {
            return null;
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition,
                Enemy.EnemyStateIdleAnimationPlaying state) {
            throw new IllegalStateException();
        }

        @Override
        AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState transition, VehicleRouteDriver state) {
            return null;
        }
    };

    /**
     * Listeners are registered in the constructor, so each officer reacts to clashes, delays and
     * arrest notices from the moment it exists.
     */
    protected Police(DealerSpot spot, Route route, WeaponType weaponType, int id, String name, MapInstanceAbstract mapInstance) {
        super(spot, route, weaponType, id, name, mapInstance);
        registerListeners();
    }

    /**
     * Ends the current arrest from the prone or dead-suspect path. It needs arrest to be non-null,
     * as the lines after the first log dereference it.
     */
    private void completeArrest() {
        char[] cs = new char[34];
        cs[0] = 'P';
        cs[1] = 'o';
        cs[2] = 'l';
        cs[3] = (char) Math.abs(105);
        cs[4] = 'c';
        cs[5] = (char) Math.abs(101);
        cs[6] = ' ';
        cs[7] = (char) Math.abs(111);
        cs[8] = (char) (int) Math.abs(102L);
        cs[9] = (char) (int) Math.abs(102.0F);
        cs[10] = (char) (int) Math.abs(105L);
        cs[11] = (char) (int) Math.abs(99.0F);
        cs[12] = 'e';
        cs[13] = 'r';
        cs[14] = ' ';
        cs[15] = (char) (int) Math.abs(99.0);
        cs[16] = 'o';
        cs[17] = (char) (int) Math.abs(109.0);
        cs[18] = 'p';
        cs[19] = 'l';
        cs[20] = (char) Math.abs(101);
        cs[21] = 't';
        cs[22] = (char) (int) Math.abs(105.0F);
        cs[23] = 'n';
        cs[24] = (char) (int) Math.abs(103.0F);
        cs[25] = ' ';
        cs[26] = 'a';
        cs[27] = 'r';
        cs[28] = (char) Math.abs(114);
        cs[29] = (char) (int) Math.abs(101.0F);
        cs[30] = (char) Math.abs(115);
        cs[31] = (char) (int) Math.abs(116.0F);
        cs[32] = (char) (int) Math.abs(32.0);
        cs[33] = (char) (int) Math.abs(91L);
        Log.debug(new String(cs) + String.valueOf(arrest) + new String(new char[]{(char) Math.abs(93)}));

        // A remote suspect missing from the map is cancelled with byServer true before completedAt
        // is set, so the record is dropped without a seizure or any completion message.
        if (arrest.getSuspect().getPlayer() instanceof RemotePlayerAbstract
                && !MapScreen.getInstance().getMap().getRemotePlayers().containsKey(arrest.getSuspect().getPlayer().getEntityId())) {
            Log.debug(new String(new char[]{'C', 'o', (char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(100.0F),
                    (char) Math.abs(32), (char) Math.abs(110), 'o', (char) (int) Math.abs(116.0), (char) Math.abs(32),
                    (char) (int) Math.abs(114L), 'u', (char) Math.abs(110), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(99.0F), 'o', 'm', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0),
                    (char) (int) Math.abs(101L), (char) Math.abs(116), 'i', 'o', (char) (int) Math.abs(110L), ' ',
                    (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), ' ',
                    (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0F), 'e',
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(97.0), (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(115L), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                    (char) Math.abs(114), (char) (int) Math.abs(101.0F), 'm', (char) Math.abs(111),
                    (char) (int) Math.abs(116.0), 'e', ' ', (char) (int) Math.abs(115.0F), 'u',
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0F), 'e', 'c', 't', (char) Math.abs(32),
                    (char) (int) Math.abs(105L), (char) Math.abs(115), (char) (int) Math.abs(32.0F), 'g',
                    (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(101L), (char) (int) Math.abs(44.0),
                    (char) Math.abs(32), (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0), (char) Math.abs(114),
                    'k', (char) (int) Math.abs(105L), 'n', (char) Math.abs(103), ' ', 'a', (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), 's',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(115), (char) Math.abs(117),
                    (char) (int) Math.abs(99L), (char) Math.abs(99), (char) Math.abs(101), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(102L), 'u', (char) (int) Math.abs(108L)}));

            cancelArrest(true);
            return;
        }

        // completedAt marks the record as finished: the IdleWithWeapon handler and setRoute test
        // it for zero, and it also counts as activity for the 30-second timeout.
        arrest.completedAt = System.currentTimeMillis();

        // ValueHolder lets Crime.applySeizure write both results back; each starts at 0 and stays
        // 0 if applySeizure leaves it unchanged.
        ValueHolder<Integer> productSeized = new ValueHolder<Integer>(0);
        ValueHolder<Integer> cashSeized = new ValueHolder<Integer>(0);

        // The seizure is worked out from the suspect's own crimes only, with its remaining health
        // and drug count passed as shown; accomplices' crimes do not enter this call.
        Crime.applySeizure(arrest.getCrimesByPlayer().get(arrest.getSuspect().getPlayer()),
                arrest.getSuspect().getPlayer().getRemainingHealth(),
                arrest.getSuspect().getPlayer().getCharacter().getDrugs(), cashSeized, productSeized);

        List<AbstractPlayer> accomplices = new ArrayList<AbstractPlayer>();
        List<Long> accompliceIds = new ArrayList<Long>();

        for (ArrestRecord.Suspect accomplice : arrest.getAccomplices()) {
            accomplices.add(accomplice.getPlayer());
            accompliceIds.add(accomplice.getPlayer().getEntityId());
        }

        // ArrestComplete is sent before concludeArrest runs, with crimes keyed by entity id plus
        // the fine and bounty.
        MapScreen.getInstance().sendMessage(new CometMessagePlayer.ArrestComplete(arrest.getId(), getEntityId(),
                arrest.getSuspect().getPlayer().getEntityId(), accompliceIds,
                ArrestRecord.mapByPlayerId(arrest.getCrimesByPlayer()), arrest.getFine(), arrest.getBounty()));

        // concludeArrest gets the seized amounts as numProducts and numCash and the record's fine
        // and bounty as productsReceived and cashReceived. The Supplier captures the current
        // record in a field when it is built, so it returns that record's onDone even after
        // Police.this.arrest changes or is cleared.
        concludeArrest(this, arrest.getSuspect().getPlayer(), accomplices, arrest.getCrimesByPlayer(),
                productSeized.value, cashSeized.value, arrest.getFine(), arrest.getBounty(), new Supplier<Callback>() {
                    ArrestRecord arrestRecord = Police.this.arrest;

                    @Override
                    public Callback perform() {
                        return arrestRecord.onDone;
                    }
                }, new Callback() {
                    @Override
                    public void perform() {
                        EventSource.fire(new PoliceAlertEvent(Police.this.arrest));

                        if (Police.this.arrest != null) {
                            Police.this.cancelArrest(true);
                        }
                    }
                });

        // After concludeArrest, which assigns the suspect to this officer, the suspect and each
        // accomplice have their assignment dropped through releaseFromArrest.
        releaseFromArrest(arrest.getSuspect().getPlayer());

        for (ArrestRecord.Suspect accomplice : arrest.getAccomplices()) {
            releaseFromArrest(accomplice.getPlayer());
        }
    }

    /**
     * Shared ending for an arrest that any source implementing Assignable can use; any other
     * source makes the cast throw ClassCastException. The source takes the suspect through
     * assignTo and handlePlayer, its stopwatch sprite is removed and its normal sprite shown
     * again, and an ArrestSequence is scheduled with all counts and callbacks.
     */
    public static void concludeArrest(AbstractPlayer source, AbstractPlayer suspect, List<AbstractPlayer> accomplices,
            Map<AbstractPlayer, List<Crime>> crimesByPlayer, int numProducts, int numCash, int productsReceived,
            int cashReceived, Supplier<Callback> toClear, Callback onDone) {
        Log.debug(new String(new char[]{'C', 'o', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(116.0), 'i',
                (char) (int) Math.abs(110.0F), 'g', ' ', (char) (int) Math.abs(97.0), (char) Math.abs(114),
                (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(115.0F), (char) Math.abs(116),
                (char) (int) Math.abs(44.0F), ' ', (char) Math.abs(100), (char) Math.abs(101), (char) Math.abs(97),
                (char) Math.abs(108), (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
                (char) (int) Math.abs(97L), 's', (char) (int) Math.abs(104.0), ' ', (char) (int) Math.abs(61L),
                (char) (int) Math.abs(32.0)}) + productsReceived + new String(new char[]{(char) (int) Math.abs(44.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) Math.abs(101),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F), (char) Math.abs(32), 'p', 'r',
                (char) (int) Math.abs(111.0F), (char) Math.abs(100), (char) (int) Math.abs(117L),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0)}) + cashReceived
                + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(104L),
                (char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(105.0F), (char) Math.abs(122), 'e', 'd', (char) Math.abs(32),
                (char) (int) Math.abs(61.0), ' '}) + numCash + new String(new char[]{(char) (int) Math.abs(44.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0), 'o',
                (char) (int) Math.abs(100L), 'u', (char) (int) Math.abs(99L), (char) Math.abs(116),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(122.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(32.0F), '=', ' '}) + numProducts + new String(new char[0]));

        HumanPlayer humanPlayer = MapScreen.getInstance().getPlayer();

        Assignable assignable = (Assignable) source;
        suspect.assignTo(assignable);
        // For a Police source, handlePlayer switches it to PoliceStateArrestingCompleting with the
        // suspect as target, which canAssign then accepts.
        assignable.handlePlayer(suspect);

        source.getSpriteHolder().setDrawable(null);
        source.getSpriteHolder().setVisible(true);

        // The stopwatch removal message is sent only outside a multiplayer session; beginArrest's
        // complete callback and releaseSuspect follow the same rule.
        if (MultiplayerManager.getInstance().getCurrentSession() == null) {
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.ArrestRemoveStopwatch(source.getEntityId()));
        }

        // A dead suspect gets a delay of 3500 before the sequence starts instead of 100.
        new ArrestSequence(suspect, humanPlayer, accomplices, source, onDone, toClear, crimesByPlayer, numProducts,
                numCash, productsReceived, cashReceived).scheduleIn(suspect.isDead() ? 3500 : 100);
    }

    /**
     * Applies the deductions of a settled arrest for the local human player, then runs FineCharge.
     * amount is taken off through adjustStat only when player is the human, and price is taken
     * from the human's drugs only when the human is among the accomplices. For example, amount 200
     * and price 0 with the human as player deducts 200 and uses a delay of 1500, while amount 0
     * and price 0 deducts nothing and uses 1000.
     */
    public static void settleCharges(AbstractPlayer player, List<AbstractPlayer> accomplices,
            Map<AbstractPlayer, List<Crime>> crimesByPlayer, int inventory, int moneyBank, int amount, int price,
            Callback onDone) {
        HumanPlayer humanPlayer = MapScreen.getInstance().getPlayer();
        int delay;

        if (amount > 0 || price > 0) {
            if (amount > 0 && player.equals(humanPlayer)) {
                Log.debug(new String(new char[]{(char) Math.abs(80), 'l', (char) Math.abs(97), (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(101.0), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(119),
                        (char) (int) Math.abs(97L), 's', (char) (int) Math.abs(32.0F), 't', 'h', 'e',
                        (char) Math.abs(32), 's', 'e', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(101.0F), (char) Math.abs(114), ' ', (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 'a', (char) Math.abs(32),
                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0F), ' ',
                        (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), (char) Math.abs(97),
                        (char) (int) Math.abs(121L), 'e', 'r', '-', (char) Math.abs(116), (char) Math.abs(111),
                        (char) Math.abs(45), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L), 'a', 'y', 'e',
                        (char) (int) Math.abs(114.0), (char) Math.abs(32), 'd', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(97.0F), (char) Math.abs(108), (char) Math.abs(44), (char) Math.abs(32),
                        (char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 'g', ' ',
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(32L), '$'}) + amount + new String(new char[]{' ', 'r',
                        (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(101.0F), 'i',
                        (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(32.0F), 'i', 'n', (char) (int) Math.abs(32.0), 't', (char) Math.abs(104),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), 'l', ' ', '(',
                        (char) (int) Math.abs(112L), 'l', 'a', (char) (int) Math.abs(121.0),
                        (char) (int) Math.abs(101.0), 'r', ' ', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(97.0), (char) Math.abs(115), (char) Math.abs(104),
                        (char) (int) Math.abs(47L), (char) Math.abs(112), (char) (int) Math.abs(114.0), 'o', 'd',
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(99.0), 't', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(61L), ' '}) + humanPlayer.getRemainingHealth()
                        + new String(new char[]{(char) (int) Math.abs(47.0F)}) + humanPlayer.getProfile().getDrugs()
                        + new String(new char[]{(char) (int) Math.abs(41.0F)}));

                humanPlayer.adjustStat(-amount);
            }

            if (price > 0 && accomplices.contains(humanPlayer)) {
                Log.debug(new String(new char[]{'P', 'l', (char) (int) Math.abs(97.0F), 'y', (char) (int) Math.abs(101.0),
                        (char) Math.abs(114), (char) (int) Math.abs(32L), 'w', 'a', (char) (int) Math.abs(115.0F),
                        (char) Math.abs(32), 't', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0F), ' ',
                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(117L), 'y', (char) (int) Math.abs(101.0),
                        'r', (char) Math.abs(32), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(32.0), (char) Math.abs(97), ' ', (char) (int) Math.abs(98.0F),
                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L),
                        (char) Math.abs(112), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0), (char) Math.abs(114),
                        (char) (int) Math.abs(45.0F), (char) (int) Math.abs(116.0), (char) Math.abs(111),
                        (char) (int) Math.abs(45L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L), (char) (int) Math.abs(101L),
                        (char) Math.abs(114), (char) Math.abs(32), 'd', (char) Math.abs(101), (char) Math.abs(97),
                        (char) Math.abs(108), (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(100.0), 'e', (char) Math.abs(100), 'u', (char) Math.abs(99),
                        (char) Math.abs(116), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(103), (char) (int) Math.abs(32.0F), 't', (char) Math.abs(104),
                        (char) (int) Math.abs(101.0), ' '}) + price + new String(new char[]{(char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(112L), (char) Math.abs(114), (char) Math.abs(111), 'd',
                        (char) (int) Math.abs(117.0F), (char) Math.abs(99), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0F), 'r', 'e', (char) Math.abs(99), 'e', (char) (int) Math.abs(105.0F),
                        'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), ' ',
                        (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(104.0), 'e', ' ', 'd', (char) Math.abs(101), 'a', 'l', ' ',
                        (char) (int) Math.abs(40.0F), (char) (int) Math.abs(112L), 'l', (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(121.0F), 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                        'c', (char) Math.abs(97), 's', (char) (int) Math.abs(104L), '/', (char) (int) Math.abs(112.0),
                        'r', (char) (int) Math.abs(111.0), (char) Math.abs(100), 'u', (char) (int) Math.abs(99L),
                        (char) Math.abs(116), (char) (int) Math.abs(32.0F), '=', ' '}) + humanPlayer.getRemainingHealth()
                        + new String(new char[]{(char) (int) Math.abs(47.0F)}) + humanPlayer.getProfile().getDrugs()
                        + new String(new char[]{(char) Math.abs(41)}));

                // The floating icon with the negated price is attached to player, not to the
                // human, and the human's drug count is lowered by price without any lower bound in
                // this method.
                MapScreen.getInstance().addDrawable(new FloatingBonusIcon(player, FloatingBonusType.PRODUCT, -price));
                humanPlayer.getCharacter().setDrugs(humanPlayer.getCharacter().getDrugs() - price);
            }

            delay = 1500;
        } else {
            delay = 1000;
        }

        // FineCharge receives player, the human player, moneyBank, inventory, onDone and the delay
        // chosen above.
        Callback callback = new FineCharge(player, humanPlayer, moneyBank, inventory, onDone, delay);

        // When the human is involved, the callback goes to CrimeListDialog together with the
        // human's crimes from crimesByPlayer; otherwise it runs at once with no dialog.
        if (player.equals(humanPlayer) || accomplices.contains(humanPlayer)) {
            new CrimeListDialog(humanPlayer.getRemainingHealth(), humanPlayer.getCharacter().getDrugs(),
                    crimesByPlayer.get(humanPlayer), callback).addToScreen();
        } else {
            callback.perform();
        }
    }

    /**
     * Picks a spot near player with computeApproachPositionDefault and the arguments 100 and 30;
     * when that gives null, the failure is logged through MapScreen.logMessage and the player's
     * own coordinates are used, so the method does not return null.
     */
    private Position findArrestPosition(AbstractPlayer player) {
        Position destination = computeApproachPositionDefault(player, 100, 30, false, false, true);

        if (destination == null) {
            MapScreen.logMessage(new String(new char[]{(char) Math.abs(80), (char) (int) Math.abs(111.0F), 'l',
                    'i', (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(111L), 'f', 'f', (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
                    'e', 'r', ' ', (char) Math.abs(99), (char) (int) Math.abs(111.0F), 'u', 'l',
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'n', (char) Math.abs(111),
                    (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(102L), (char) Math.abs(105),
                    (char) Math.abs(110), (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), 'g', 'e', 't', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(105.0), (char) Math.abs(116), (char) (int) Math.abs(105.0), 'o',
                    (char) Math.abs(110), ' ', (char) Math.abs(110), (char) Math.abs(101), 'a', 'r',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), (char) Math.abs(108), (char) Math.abs(97),
                    'y', (char) (int) Math.abs(101.0F), 'r', ' ', (char) (int) Math.abs(102L),
                    (char) (int) Math.abs(111.0), (char) Math.abs(114), ' ', (char) (int) Math.abs(115.0F), 'e',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) Math.abs(32),
                    (char) Math.abs(97), 'r', (char) (int) Math.abs(114L), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(115L), 't', (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(111.0F), 'u', (char) Math.abs(116), (char) (int) Math.abs(101.0F), '!'}));

            destination = new Position(player.getX(), player.getY());
        }

        return destination;
    }

    /**
     * Starts the warning stage for any officer-like player: stops and turns the officer, records
     * the pending arrest on the server when the local human is involved, halts suspect and
     * accomplices facing the officer, shows the spoken line and runs a ProgressSprite2 for
     * callbackDelay.
     */
    public static void beginArrest(AbstractPlayer police, String drawString, AbstractPlayer suspect,
            List<AbstractPlayer> accomplices, String arrestId, Map<AbstractPlayer, List<Crime>> crimesByPlayer,
            int numProducts, int numCash, CallbackParam<ProgressSprite2> onChange) {
        Log.debug(new String(new char[]{'P', (char) (int) Math.abs(111.0F), 'l', (char) Math.abs(105),
                (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), '['}) + police
                + new String(new char[]{(char) (int) Math.abs(93.0F), ' ', (char) Math.abs(114),
                (char) (int) Math.abs(101.0), 'a', 'c', (char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(100.0F),
                ' ', (char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(114.0), (char) (int) Math.abs(110.0F),
                'i', (char) Math.abs(110), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(114.0), 'a', 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) Math.abs(111),
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115L), 'p', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(91L)}) + suspect
                + new String(new char[]{(char) (int) Math.abs(93L)}));

        // setRoute(null) is not a chase route, so for a Police officer the override does not stamp
        // lastChaseTime here.
        police.setRoute(null);
        police.faceTowards(suspect);

        AbstractPlayer humanPlayer = MapScreen.getInstance().getPlayer();

        // Only an arrest that involves the local human is recorded as pending. The request carries
        // the human's crimes, numProducts only when the human is the suspect and numCash only when
        // the human is an accomplice; a human accomplice who is not the suspect, for example, is
        // sent 0 and numCash.
        if (suspect.equals(humanPlayer) || accomplices.contains(humanPlayer)) {
            Log.debug(new String(new char[]{'S', (char) (int) Math.abs(97.0F), 'v', (char) Math.abs(105), 'n', 'g', ' ',
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(101.0F), 'n', 'd', (char) Math.abs(105), 'n',
                    'g', ' ', (char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
                    (char) Math.abs(32), 'o', (char) Math.abs(110), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(97L), (char) Math.abs(110),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), 'e', 'r',
                    (char) Math.abs(118), 'e', (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(40.0F),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0),
                    (char) Math.abs(109), 'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(61L), (char) (int) Math.abs(32L)})
                    + String.valueOf(crimesByPlayer.get(humanPlayer)) + new String(new char[]{(char) Math.abs(41)}));

            MapScreen.getInstance().queueMessage(arrestId);

            ArrestSavePendingRequest message = new ArrestSavePendingRequest(arrestId, humanPlayer.getEntityId(),
                    crimesByPlayer.get(humanPlayer), suspect.equals(humanPlayer) ? numProducts : 0,
                    accomplices.contains(humanPlayer) ? numCash : 0);

            MapScreen.getConnection().send(message, new RequestHandler<>(message));
        }

        // For an arrest that involves neither the human nor an officer in view,
        // showGroupArrestDialog reports it instead; that shows a dialog only when a remote suspect
        // or accomplice has a profile.
        if (!suspect.equals(humanPlayer) && !accomplices.contains(humanPlayer)
                && !MapScreen.getInstance().isRectInView(police.getBounds())) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) (int) Math.abs(109.0), 'o',
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), (char) Math.abs(32), 'p', 'l',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(101L), (char) Math.abs(105), (char) (int) Math.abs(110.0F), 'g',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), 's', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), (char) Math.abs(32), 'o',
                    (char) Math.abs(117), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(105.0), 'd', 'e', ' ', (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F),
                    (char) Math.abs(112), (char) Math.abs(111), 'r', 't', ',', (char) Math.abs(32),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(104.0), 'o', 'w', (char) (int) Math.abs(105.0F),
                    'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'm', 'e', (char) Math.abs(115), 's',
                    (char) (int) Math.abs(97.0), 'g', (char) (int) Math.abs(101.0)}));

            showGroupArrestDialog(suspect, accomplices);
        }

        // Suspect and accomplices turn toward the officer and are halted before the stopwatch
        // starts.
        suspect.faceTowards(police);
        suspect.halt();

        for (AbstractPlayer accomplice : accomplices) {
            accomplice.faceTowards(police);
            accomplice.halt();
        }

        // The warning line is shown as a BoardGraphSprite speech bubble attached to the officer.
        MapScreen.getInstance().addSpeechBubble(new BoardGraphSprite(drawString, police));

        // The ProgressSprite2 is not kept in a variable: its first callback swaps it in as the
        // officer's drawable, hides the normal sprite, starts the timer and passes it to onChange,
        // and its complete callback undoes the swap.
        new ProgressSprite2(callbackDelay, new CallbackParam<ProgressSprite2>() {
            @Override
            public void perform(ProgressSprite2 sprite) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(100),
                        (char) (int) Math.abs(100.0), 'i', (char) (int) Math.abs(110.0F), 'g',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(119.0),
                        (char) Math.abs(97), 't', (char) (int) Math.abs(99.0), (char) (int) Math.abs(104L), ' ',
                        (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32.0), 'a', 'r',
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0F),
                        (char) Math.abs(108), 'i', (char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102L), (char) Math.abs(102),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(114.0F)}));

                police.getSpriteHolder().setDrawable(sprite);
                police.getSpriteHolder().setVisible(false);

                sprite.startTimer();

                if (onChange != null) {
                    onChange.perform(sprite);
                }
            }
        }).setCompleteCallback(new Callback() {
            @Override
            public void perform() {
                police.getSpriteHolder().setDrawable(null);
                police.getSpriteHolder().setVisible(true);

                if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.ArrestRemoveStopwatch(police.getEntityId()));
                }
            }
        });
    }

    /**
     * Sets the run speed and subscribes three listeners: one opens arrests from clashes, one
     * shifts arrest stamps on delays and one picks up partners.
     */
    private void registerListeners() {
        setRunSpeed(4.2652326F);

        addListener(PlayerClashEvent.subscribe(new PlayerClashEvent.Handler() {
            // Maps a clash participant to the player charged. A HumanPlayer maps to itself and a
            // leader gangster to the human player; a MultiplayerRemotePlayer with a profile is
            // looked up by its own entity id and one with a worker status by its boss's id, and
            // anything else gives null, which makes the listener ignore the clash.
            private AbstractPlayer findResponsiblePlayer(AbstractPlayer player) {
                if (player instanceof HumanPlayer) {
                    return player;
                } else if (player instanceof Gangster && ((Gangster) player).isLeaderGangster()) {
                    return MapScreen.getInstance().getPlayer();
                }

                if (player instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) player).getProfile() != null) {
                    return (AbstractPlayer) MapScreen.getInstance().getMap().getRemotePlayers().get(player.getEntityId());
                } else if (player instanceof MultiplayerRemotePlayer
                        && ((MultiplayerRemotePlayer) player).getWorkerStatus() != null) {
                    return (AbstractPlayer) MapScreen.getInstance().getMap().getRemotePlayers()
                            .get(((MultiplayerRemotePlayer) player).getWorkerStatus().getBoss().getId());
                }

                return null;
            }

            @Override
            public void onPlayerClash(PlayerClashEvent event) {
                // A dead officer opens no arrests.
                if (Police.this.isDead()) {
                    return;
                }

                synchronized (arrestLock) {
                    // All checks run under arrestLock. The officer must have no arrest and no
                    // companions, and the pedestrian must be middle or upper class and within 1200
                    // horizontally and 840 vertically, each a strict per-axis bound, so a clash
                    // 1199 across and 839 down qualifies and one 1200 across does not.
                    if (arrest == null && getCompanions().isEmpty() && event.getPlayer() instanceof Pedestrian
                            && (((Pedestrian) event.getPlayer()).getPropertyLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)
                            || ((Pedestrian) event.getPlayer()).getPropertyLevel().equals(PropertyType.PropertyLevel.UPPERCLASS))
                            && Math.abs(getX() - event.getPlayer().getX()) < 1200.0
                            && Math.abs(getY() - event.getPlayer().getY()) < 840.0) {
                        AbstractPlayer opponent = findResponsiblePlayer(event.getOpponent());

                        // The responsible player must have no companions, be on foot or in a
                        // vehicle slower than 40, and not be a placed player, and collidesWith
                        // must hold for both the pedestrian and that player.
                        if (opponent != null && opponent.getCompanions().isEmpty()
                                && (opponent.getVehicle() == null || opponent.getVehicle().getSpeed() < 40)
                                && !MapScreen.getInstance().hasPlacedPlayer(opponent) && collidesWith(event.getPlayer())
                                && collidesWith(opponent)) {
                            Log.debug(new StringBuilder().append(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(91.0F)}))
                                    .append(Police.this).append(new String(new char[]{']', (char) Math.abs(32), 's', 'a', (char) (int) Math.abs(119L),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(32.0), 'p', 'l', (char) (int) Math.abs(97.0), 'y', 'e', 'r',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), 'r', ' ', 'w',
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L), 'r',
                                    (char) (int) Math.abs(32.0), '['})).append(opponent)
                                    .append(new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32L), 'k',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(112.0), 'e', (char) (int) Math.abs(100L),
                                    (char) Math.abs(101), 's', 't', (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(105.0), 'a', (char) (int) Math.abs(110.0F), ',',
                                    (char) Math.abs(32), (char) (int) Math.abs(109.0), 'o', 'v',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), 't', 'o', ' ',
                                    (char) (int) Math.abs(97L), 'r', (char) Math.abs(114), 'e', 's',
                                    (char) Math.abs(116)})).toString());

                            // The clash is charged as manslaughter against the responsible player
                            // only, with no accomplices and a fine and bounty of 0; setArrest then
                            // fires PoliceArrestEvent so squad members can become partners.
                            ArrestRecord r = new ArrestRecord(Police.this,
                                    new ArrestRecord.Suspect(opponent, Crime.MANSLAUGHTER),
                                    new ArrayList<ArrestRecord.Suspect>(), 0, 0);
                            setArrest(r);

                            SettingsStore.readLong(SoundManager.combatTrack);
                        }
                    }
                }
            }
        }, false));

        addListener(DelayEvent.subscribe(new DelayEvent.Handler() {
            @Override
            public void onDelay(DelayEvent event) {
                // Shifts the record's stamps forward by the delay, so the delay reported by the
                // event does not count toward the 30-second timeout. timer is always shifted, but
                // arrestedAt, lastChaseTime and completedAt only when non-zero, because zero means
                // that stage was not reached and shifting it would make it look reached. With a
                // delay of 5000, an arrestedAt of 0 stays 0 while a timer of 100000 becomes
                // 105000.
                if (arrest != null) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(65L), 'd', 'd', 'i', (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L)}) + event.getDelay() / 1000L
                            + new String(new char[]{(char) Math.abs(32), 's', (char) Math.abs(101),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0), 'n',
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(116.0), 'o', (char) Math.abs(32), 'a', 'r', 'r',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) Math.abs(116), ' ',
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0), 'm', (char) Math.abs(101),
                            (char) Math.abs(115), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(112L)}));

                    arrest.timer += event.getDelay();

                    if (arrest.arrestedAt > 0L) {
                        arrest.arrestedAt += event.getDelay();
                    }

                    if (arrest.lastChaseTime > 0L) {
                        arrest.lastChaseTime += event.getDelay();
                    }

                    if (arrest.completedAt > 0L) {
                        arrest.completedAt += event.getDelay();
                    }
                }
            }
        }, false));

        addListener(PoliceArrestEvent.subscribe(new PoliceArrestEvent.Handler() {
            @Override
            public void onPoliceArrest(PoliceArrestEvent event) {
                // The notice's officer is the candidate partner; the event also comes from this
                // officer's own setArrest, where the arrest == null test fails once the field is
                // set.
                Police partner = event.getNotice().getOfficer();

                // An officer without its own arrest takes the candidate only when both have a
                // state group with the same id and the candidate is listed among that group's
                // players; an existing partner is overwritten.
                if (arrest == null && getState() != null && partner.getState() != null
                        && partner.getState().getId() == getState().getId()) {
                    for (AbstractPlayer member : getState().getPlayers()) {
                        if (member.equals(partner)) {
                            Police.this.partner = partner;
                            return;
                        }
                    }
                }
            }
        }, false));
    }

    /**
     * Throws IllegalStateException instead of replacing a live record, so callers test arrest ==
     * null under arrestLock first; after storing the record it fires PoliceArrestEvent.
     */
    private void setArrest(ArrestRecord arrest) {
        if (this.arrest != null) {
            throw new IllegalStateException(new String(new char[]{(char) Math.abs(73), (char) (int) Math.abs(110L), 'i',
                    (char) (int) Math.abs(116L), 'i', 'a', (char) (int) Math.abs(116L), (char) Math.abs(105), 'n',
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), 't',
                    (char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(117.0), (char) Math.abs(116),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), 'r',
                    (char) (int) Math.abs(101L), 's', 't', (char) Math.abs(32), 'i', 's', ' ',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F), 'y',
                    (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(103L), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + this.arrest
                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }

        this.arrest = arrest;
        EventSource.fire(new PoliceArrestEvent(this.arrest));
    }

    /**
     * Per-axis range test scaled to the viewport: the plain range is one viewport width and
     * height, the chasing range 1.5 times that. With an 800 by 480 viewport, a chasing test passes
     * for offsets below 1200 and 720, a plain one for offsets below 800 and 480.
     */
    private boolean isExpandedRange(AbstractPlayer player, boolean chasing) {
        if (chasing) {
            float h1 = PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 1.5F;
            float w1 = PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 1.5F;

            return Math.abs(getX() - player.getX()) < w1 && Math.abs(getY() - player.getY()) < h1;
        } else {
            float h = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
            float w = PrivabexEngineCoreLoader.getInstance().getViewportWidth();

            return Math.abs(getX() - player.getX()) < w && Math.abs(getY() - player.getY()) < h;
        }
    }

    /**
     * Straight-line distance from GeometryUtil.distance, compared with the 373 radius.
     */
    private boolean isNearPlayer(AbstractPlayer player) {
        return GeometryUtil.distance(getX(), getY(), player.getX(), player.getY()) < proximityRange;
    }

    /**
     * Turns an arrest into a fight: the suspect becomes a pending target and is no longer ignored,
     * and the record is marked resolved, which stops the prone stage from starting, lets setRoute
     * stamp chases and lets createShootingState announce once. The record passed in may belong to
     * another officer, as in createAttackState, while the sprite changes and the message apply to
     * this officer.
     */
    private void releaseSuspect(ArrestRecord arrest) {
        addPendingTarget(arrest.getSuspect().player);

        clearIgnoredPlayer(arrest.getSuspect().player);

        arrest.resolved = true;

        getSpriteHolder().setDrawable(null);
        getSpriteHolder().setVisible(true);

        if (MultiplayerManager.getInstance().getCurrentSession() == null) {
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.ArrestRemoveStopwatch(getEntityId()));
        }
    }

    /**
     * Undoes the current arrest and needs arrest to be non-null. byServer true skips the pending
     * cleanup and is used when the suspect is gone from the map or the arrest sequence has
     * finished; false removes the setting and sends an ArrestSavePendingRequest built with true.
     */
    private void cancelArrest(boolean byServer) {
        Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0), (char) Math.abs(109),
                (char) (int) Math.abs(111.0F), 'v', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'a', 'r', 'r', (char) Math.abs(101), 's',
                (char) (int) Math.abs(116.0), ' ', 'f', 'r', (char) (int) Math.abs(111.0F), (char) Math.abs(109),
                (char) Math.abs(32), 'p', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F), 'i',
                (char) (int) Math.abs(99L), 'e', (char) Math.abs(32), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(102L), (char) (int) Math.abs(102L), (char) Math.abs(105), 'c', 'e', 'r',
                (char) (int) Math.abs(32.0F), '['}) + arrest + new String(new char[]{(char) Math.abs(93)}));

        // disengage and releaseFromArrest act on the suspect only; accomplices keep whatever
        // assignment they have.
        disengage(arrest.getSuspect().getPlayer());
        releaseFromArrest(arrest.getSuspect().getPlayer());

        if (!byServer) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(65L), 'r', (char) (int) Math.abs(114.0F), 'e', 's',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(105.0F), (char) Math.abs(108), 'e', 'd', ',', (char) Math.abs(32), 'r', 'e',
                    (char) (int) Math.abs(109.0), 'o', (char) Math.abs(118), 'i', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L),
                    (char) (int) Math.abs(32L), (char) Math.abs(112), (char) (int) Math.abs(101.0F), 'n',
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', ' ', 'l',
                    (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), ' ', '['}) + arrest
                    + new String(new char[]{(char) (int) Math.abs(93L)}));

            MapScreen.getInstance().removeSetting(arrest.getId());

            ArrestSavePendingRequest message = new ArrestSavePendingRequest(arrest.getId(), true);

            MapScreen.getConnection().send(message, new RequestHandler<>(message));
        }

        // PoliceSearchEvent and ArrestRemove go out before arrest is set to null, so both still
        // see the record; clearing it last is what the state handlers detect on their next update.
        EventSource.fire(new PoliceSearchEvent(arrest));
        MapScreen.getInstance().sendMessage(
                new CometMessagePlayer.ArrestRemove(getEntityId(), arrest.getSuspect().getPlayer().getEntityId()));
        arrest = null;
    }

    /**
     * Drops the player's assignment to an arrest, so it no longer counts as held by an officer.
     */
    private void releaseFromArrest(AbstractPlayer player) {
        player.assignTo(null);
    }

    /**
     * Builds one line from the profile names of the remote suspect and remote accomplices, with
     * the separator string between names, and adds one of two endings chosen by whether more than
     * one name was collected. Players without a profile are skipped, and with none at all no
     * dialog is shown. For example, a profiled suspect and two profiled accomplices give three
     * names, two separators and the ending for more than one.
     */
    public static void showGroupArrestDialog(AbstractPlayer suspect, List<AbstractPlayer> accomplices) {
        String animationName = new String(new char[0]);
        int i = 0;

        if (suspect instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) suspect).getProfile() != null) {
            animationName += ((MultiplayerRemotePlayer) suspect).getProfile().getName();

            ++i;
        }

        for (AbstractPlayer accomplice : accomplices) {
            if (accomplice instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) accomplice).getProfile() != null) {
                animationName += i > 0 ? new String(new char[]{(char) Math.abs(32), 'a', (char) Math.abs(110),
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0)}) : new String(new char[0]);

                animationName += ((MultiplayerRemotePlayer) accomplice).getProfile().getName();
                ++i;
            }
        }

        if (i > 0) {
            new TimedDialog(
                    animationName + new String(new char[]{(char) (int) Math.abs(32L)})
                            + (i > 1
                            ? new String(new char[]{(char) Math.abs(97), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(101.0F)})
                            : new String(new char[]{(char) (int) Math.abs(105.0), (char) (int) Math.abs(115L)}))
                            + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(101.0), 'i', 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                            'a', (char) (int) Math.abs(114.0F), (char) Math.abs(114), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(116L), (char) Math.abs(101), 'd',
                            (char) Math.abs(46)}),
                    true).addToScreen();
        }
    }

    /**
     * True only when the player is more than 560 away horizontally or more than 392 vertically; a
     * player at an offset of 500 by 300 is inside both bounds and gives false, one at 600 by 0
     * gives true.
     */
    @Override
    boolean canTarget(AbstractPlayer player) {
        return Math.abs(player.getX() - getX()) > 560.0 || Math.abs(player.getY() - getY()) > 392.0;
    }

    /**
     * True only for an officer with no arrest, no current target and no companions that is on a
     * route with a pedestrian route id.
     */
    @Override
    boolean isAggressive2() {
        return arrest == null && getCurrentTarget() == null && getCompanions().isEmpty() && getRoute() != null
                && getRoute().getPedestrianRouteId() != null;
    }

    boolean isFlankingGangster2() {
        return true;
    }

    public boolean isInvulnerable() {
        return detained;
    }

    @Override
    public void setHighlighted(boolean b) {
        detained = b;
    }

    /**
     * Uses the chasing range, 1.5 viewports along each axis.
     */
    @Override
    public boolean isWithinScreenDistance(AbstractPlayer other) {
        return isExpandedRange(other, true);
    }

    @Override
    boolean canEngage() {
        return false;
    }

    /**
     * Every return here is false, so the method acts only through its side effect: under the
     * conditions below it opens a dealing arrest on autoTarget. handles is true when both
     * autoTarget and target are PlayerHandle instances.
     */
    @Override
    protected boolean canTargetPlayers(AbstractPlayer self, AbstractPlayer autoTarget, AbstractPlayer target) {
        boolean handles = autoTarget instanceof AbstractPlayer.PlayerHandle && target instanceof AbstractPlayer.PlayerHandle;

        // With handles, a deal where self is the target is refused with an info log.
        if (handles && self.equals(target)) {
            Log.info(new String(new char[]{'D', 'e', (char) (int) Math.abs(102.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) Math.abs(32),
                    (char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(32.0), 'h', (char) (int) Math.abs(117L), (char) (int) Math.abs(109.0F), 'a',
                    (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(98.0F), 'u', (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(98), 'u', 'y', (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g', ' ',
                    'f', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), (char) Math.abs(109),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(117.0), 'm',
                    (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(32L), 'd', 'e', (char) (int) Math.abs(97.0),
                    'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(44L),
                    (char) (int) Math.abs(32.0F), 'w', 'a', (char) Math.abs(105), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 'g', ' ', (char) Math.abs(116),
                    (char) (int) Math.abs(111.0F), ' ', (char) (int) Math.abs(116.0), 'r', (char) Math.abs(105), 'g',
                    'g', 'e', (char) Math.abs(114), (char) (int) Math.abs(32L), (char) Math.abs(97),
                    (char) (int) Math.abs(114.0), (char) Math.abs(114), 'e', (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                    (char) (int) Math.abs(110.0F), (char) Math.abs(32), 'd', 'e', (char) (int) Math.abs(97.0), 'l',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114L)}));

            return false;
        }

        // Without handles, the officer reacts only when self is within one viewport on each axis.
        if (!handles && !isExpandedRange(self, false)) {
            return false;
        }

        // Orientation.between gives the direction from the officer to autoTarget; when its
        // opposite equals the officer's orientation, the officer faces away and does not react.
        if (Orientation.between(getX(), getY(), autoTarget.getX(), autoTarget.getY(), null).opposite()
                .equals(getOrientation())) {
            return false;
        }

        synchronized (arrestLock) {
            // Opens an arrest only for an officer with no arrest and no companions, and an
            // autoTarget that is not a placed player and has no companions.
            if (arrest == null && getCompanions().isEmpty() && !MapScreen.getInstance().hasPlacedPlayer(autoTarget)
                    && autoTarget.getCompanions().isEmpty()) {
                Log.debug(new String(new char[]{(char) Math.abs(80), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0), 'i',
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(91.0F)}) + this + new String(new char[]{(char) (int) Math.abs(93.0), ' ', 'w', 'i', (char) Math.abs(116), 'n',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0F), 't',
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(115.0),
                        'a', 'c', 't', (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110.0F), ' ', 'b', 'y',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'l', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                        (char) Math.abs(32), (char) Math.abs(91)}) + autoTarget + new String(new char[]{']', (char) Math.abs(44), (char) (int) Math.abs(32.0), 'm', (char) Math.abs(111), 'v',
                        (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), 'r', (char) (int) Math.abs(114.0F), 'e', 's',
                        (char) (int) Math.abs(116L)}));

                List<ArrestRecord.Suspect> accomplices = new ArrayList<ArrestRecord.Suspect>();

                // A PlayerHandle target is added as an accomplice charged with buying; any other
                // target gets no charge.
                if (target instanceof AbstractPlayer.PlayerHandle) {
                    Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100.0), 'd', 'i', (char) (int) Math.abs(110.0F), 'g',
                            (char) (int) Math.abs(32L), 'h', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(109L),
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(99.0F), (char) Math.abs(117), (char) (int) Math.abs(115.0F), 't',
                            (char) Math.abs(111), (char) (int) Math.abs(109L), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(115.0), (char) Math.abs(32), 'a', (char) (int) Math.abs(99L),
                            (char) (int) Math.abs(99L), 'o', (char) (int) Math.abs(109.0F), 'p', 'l',
                            (char) (int) Math.abs(105.0), (char) Math.abs(99), (char) (int) Math.abs(101L),
                            (char) Math.abs(58), (char) (int) Math.abs(32.0F)}) + target);

                    accomplices.add(new ArrestRecord.Suspect(target, Crime.BUYING));
                }

                int dealCash;
                int dealProduct;

                // With handles, the deal's count and index become the record's fine and bounty,
                // and an index of 0 throws IllegalStateException, so a handle deal must carry a
                // non-zero index. Without handles both are 0.
                if (handles) {
                    dealCash = ((AbstractPlayer.PlayerHandle) autoTarget).getCount();
                    dealProduct = ((AbstractPlayer.PlayerHandle) autoTarget).getIndex();

                    if (dealProduct == 0) {
                        throw new IllegalStateException(new String(new char[]{'N', (char) (int) Math.abs(111.0F), ' ', (char) (int) Math.abs(100.0F),
                                (char) Math.abs(101), 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), 'f', 'o', 'r',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0F), (char) Math.abs(111), 'c',
                                (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(32.0F), 'o',
                                (char) (int) Math.abs(114L), ' ', 'r', (char) (int) Math.abs(101L), 'm',
                                (char) Math.abs(111), 't', 'e', ' ', (char) Math.abs(104), (char) Math.abs(117),
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(32),
                                (char) (int) Math.abs(115.0), (char) Math.abs(101), (char) Math.abs(108),
                                (char) (int) Math.abs(108L), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(119L), (char) (int) Math.abs(104L),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(105L), 't', 'n',
                                (char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', ' ', 'p',
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(97L), (char) (int) Math.abs(121L),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), '-', 't', 'o',
                                (char) (int) Math.abs(45.0F), 'p', (char) (int) Math.abs(108.0F), 'a',
                                (char) Math.abs(121), 'e', 'r', (char) Math.abs(32), 't', (char) (int) Math.abs(114.0F),
                                (char) Math.abs(97), (char) (int) Math.abs(110.0), 's', (char) (int) Math.abs(97.0F),
                                (char) Math.abs(99), 't', 'i', 'o', (char) Math.abs(110), (char) Math.abs(33),
                                (char) Math.abs(32), '('}) + autoTarget + new String(new char[]{' ', (char) (int) Math.abs(61.0), (char) (int) Math.abs(62.0),
                                (char) (int) Math.abs(32.0F)}) + target + new String(new char[]{(char) Math.abs(41)}));
                    }
                } else {
                    dealCash = 0;
                    dealProduct = 0;
                }

                // autoTarget is the main suspect, charged with dealing.
                setArrest(new ArrestRecord(this, new ArrestRecord.Suspect(autoTarget, Crime.DEALING), accomplices,
                        dealCash, dealProduct));

                if (autoTarget.equals(self) || target.equals(self) || MapScreen.getInstance().isRectInView(getHitbox())) {
                    SettingsStore.readLong(SoundManager.combatTrack);
                }
            }
        }

        return false;
    }

    /**
     * An enemy can be interacted with only when it is a leader gangster that is not flanking;
     * neutral and all other enemies cannot. HumanPlayer, MultiplayerRemotePlayer and RemoteEnemy
     * instances always can, and anything else is left to Enemy.
     */
    @Override
    public boolean canInteractWith(AbstractPlayer player) {
        if (player instanceof Enemy) {
            Enemy armedPlayer = (Enemy) player;

            if (armedPlayer.isNeutral()) {
                return false;
            }

            if (armedPlayer instanceof Gangster) {
                Gangster gangster = (Gangster) armedPlayer;

                if (gangster.isLeaderGangster()) {
                    return !gangster.isFlankingGangster();
                }
            }

            return false;
        }

        if (player instanceof HumanPlayer) {
            return true;
        } else if (player instanceof MultiplayerRemotePlayer) {
            return true;
        } else if (player instanceof RemoteEnemy) {
            return true;
        }

        return super.canInteractWith(player);
    }

    /**
     * Returns false only when neither the player nor the gangster is armed or drawing; any armed
     * or drawing party makes it true.
     */
    @Override
    boolean canTransactWith(HumanPlayer player, Gangster gangster) {
        if (!player.isArmed() && !player.isDrawing() && !gangster.isArmed() && !gangster.isDrawing()) {
            Log.debug(new String(new char[]{'P', (char) (int) Math.abs(111L), (char) (int) Math.abs(108L), 'i', 'c',
                    (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(111L), 't', ' ', (char) (int) Math.abs(114.0), 'e',
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(105L), (char) Math.abs(115), 't',
                    (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                    (char) Math.abs(103), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L), 'i',
                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(116L), ' ',
                    (char) (int) Math.abs(119L), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(108L), 'd', (char) Math.abs(105), (char) (int) Math.abs(101L), 'r', ' ',
                    (char) Math.abs(98), (char) (int) Math.abs(101.0F), 'c', (char) (int) Math.abs(97.0F), 'u',
                    (char) (int) Math.abs(115.0), 'e', ' ', (char) (int) Math.abs(110.0), 'e', 'i',
                    (char) (int) Math.abs(116.0F), 'h', 'e', (char) (int) Math.abs(114L), ' ',
                    (char) (int) Math.abs(112L), 'l', (char) (int) Math.abs(97.0), 'y', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(114L), (char) Math.abs(32), (char) Math.abs(111),
                    (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(115.0),
                    (char) Math.abs(111), (char) (int) Math.abs(108.0F), (char) Math.abs(100),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(101.0), (char) Math.abs(114),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(119L), (char) (int) Math.abs(101.0F), (char) Math.abs(97), 'p',
                    (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(115L), ' ', 'd', 'r',
                    (char) (int) Math.abs(97L), 'w', (char) (int) Math.abs(110L)}));

            return false;
        }

        return true;
    }

    @Override
    boolean isBlocked2() {
        return true;
    }

    /**
     * Fixed timings for officers: 45000 for vehicle use and idle, 20000 for dodging.
     */
    @Override
    long VEHICLE_USE_DELAY() {
        return 45000L;
    }

    @Override
    long getIdleTimeout() {
        return 45000L;
    }

    @Override
    long getDodgeTimeout() {
        return 20000L;
    }

    @Override
    double getRunSpeed() {
        return 2000.0;
    }

    /**
     * The pool from which the approach handler picks its two warning lines.
     */
    @Override
    String[] getAnimationNames() {
        return Utterances.policeCommands;
    }

    @Override
    String[] getStateNames() {
        return Utterances.copDismissals;
    }

    @Override
    String[] getSoundNames() {
        return Utterances.copTaunts;
    }

    /**
     * The police manager is tried first, and Enemy's resolveTransition runs only when that gives
     * null.
     */
    @Override
    AbstractPlayer.CharacterState resolveTransition(AbstractPlayer.CharacterState old, AbstractPlayer.CharacterState desired) {
        AbstractPlayer.CharacterState transition = applyStateTransition(old, desired, policeStateManager);

        if (transition != null) {
            return transition;
        }

        return super.resolveTransition(old, desired);
    }

    /**
     * Speech uses the same BoardGraphSprite bubble as the warning line in beginArrest.
     */
    @Override
    public CometMessagePlayer.Speech speak(String[] sounds) {
        return speakWith(sounds, new Mapper<String, SpeechBubble>() {
            @Override
            public SpeechBubble perform(String text) {
                return new BoardGraphSprite(text, Police.this);
            }
        });
    }

    /**
     * Dispatches the five police-only states to their overloads when the manager is a
     * StateManagerPolice. None of these states extends another, so the order of the instanceof
     * tests does not change which overload runs; any other state, or a null result, goes to
     * Enemy's version.
     */
    @Override
    AbstractPlayer.CharacterState applyStateTransition(AbstractPlayer.CharacterState old,
            AbstractPlayer.CharacterState desired, AbstractPlayer.StateManager manager) {
        AbstractPlayer.CharacterState transition = null;

        if (manager instanceof StateManagerPolice) {
            StateManagerPolice stateManager = (StateManagerPolice) manager;

            if (desired instanceof PoliceStateArrestingMovingToArrest) {
                transition = stateManager.manageState(old, (PoliceStateArrestingMovingToArrest) desired);
            } else if (desired instanceof PoliceStateArrestingMovingToArrestFollowing) {
                transition = stateManager.manageState(old, (PoliceStateArrestingMovingToArrestFollowing) desired);
            } else if (desired instanceof PoliceStateArrestingProne) {
                transition = stateManager.manageState(old, (PoliceStateArrestingProne) desired);
            } else if (desired instanceof PoliceStateArrestingProneFollowing) {
                transition = stateManager.manageState(old, (PoliceStateArrestingProneFollowing) desired);
            } else if (desired instanceof PoliceStateArrestingCompleting) {
                transition = stateManager.manageState(old, (PoliceStateArrestingCompleting) desired);
            }
        }

        if (transition == null) {
            return super.applyStateTransition(old, desired, manager);
        }

        return transition;
    }

    /**
     * super.setRoute runs first. Only a ChaseRoute set while the arrest is stamped, not completed
     * and either warned or resolved counts as a chase: it stamps lastChaseTime, which restarts the
     * 30-second timeout, and calls triggerStrongEffect.
     */
    @Override
    public void setRoute(Route route) {
        super.setRoute(route);

        boolean chaseRoute = route instanceof Enemy.ChaseRoute;

        if (chaseRoute && arrest != null) {
            Log.debug(new String(new char[]{(char) Math.abs(115), (char) (int) Math.abs(101.0),
                    (char) Math.abs(116), (char) Math.abs(116), (char) (int) Math.abs(105.0F), 'n',
                    (char) (int) Math.abs(103.0), ' ', 'c', (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(115), (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(114.0F), 'o',
                    (char) Math.abs(117), (char) (int) Math.abs(116.0), (char) Math.abs(101),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0),
                    (char) Math.abs(105), 'c', 'e', 'r', (char) (int) Math.abs(44.0), ' ', (char) Math.abs(119), 'a',
                    (char) Math.abs(114), 'n', 'e', 'd', (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0F)})
                    + arrest.arrestedAt
                    + new String(new char[]{',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), 'o',
                    'm', 'p', (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) Math.abs(116), 'e',
                    (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103L), (char) Math.abs(61)}) + arrest.completedAt
                    + new String(new char[]{',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L),
                    (char) Math.abs(117), 'n', (char) Math.abs(110), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), '/', 'f', (char) (int) Math.abs(105.0F),
                    'g', (char) (int) Math.abs(104.0), (char) (int) Math.abs(116.0F), 'i', 'n', 'g',
                    (char) Math.abs(32), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32L)})
                    + (arrest.warned || arrest.resolved) + new String(new char[0]));
        }

        if (arrest != null && arrest.arrestedAt > 0L && arrest.completedAt <= 0L && (arrest.warned || arrest.resolved)
                && chaseRoute) {
            Log.debug(new String(new char[]{(char) Math.abs(83), 'e', 't', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
                    (char) Math.abs(112), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(102L), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), ' ',
                    (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F),
                    (char) (int) Math.abs(104.0F), 'a', (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0),
                    (char) Math.abs(32), (char) (int) Math.abs(114.0F), (char) Math.abs(111), (char) Math.abs(117), 't',
                    (char) Math.abs(101)}));

            arrest.lastChaseTime = System.currentTimeMillis();

            triggerStrongEffect();
        }
    }

    @Override
    int getAttackRange() {
        return 2000;
    }

    /**
     * Also true while this officer's warning stopwatch is running, that is while warningSprite is
     * set and not expired.
     */
    @Override
    public boolean isAnimationDone() {
        return super.isAnimationDone()
                || (arrest != null && arrest.warningSprite != null && !arrest.warningSprite.isExpired());
    }

    @Override
    public int getViewRange() {
        return GameConstants.VIEW_RANGE;
    }

    @Override
    public Rectangle getBoundingBox() {
        return EngineHolder.CrouchSpriteDecorator.standBounds;
    }

    @Override
    public Rectangle getBounds2() {
        return EngineHolder.CrouchSpriteDecorator.crouchBounds;
    }

    /**
     * Called by concludeArrest through Assignable; moves the officer into completing with the
     * player as target, which canAssign then checks.
     */
    @Override
    public void handlePlayer(AbstractPlayer player) {
        transitionTo(new PoliceStateArrestingCompleting(this, player));
    }

    /**
     * Officers keep no list of their own here and collect no targets; the route-following handler
     * does the target scan.
     */
    @Override
    void refreshEnemies() {
    }

    @Override
    boolean collectTargets(List<AbstractPlayer> targets, boolean exit) {
        return false;
    }

    /**
     * Skips attack planning while this officer or its partner holds an arrest.
     */
    @Override
    protected void planAttack() {
        if (arrest == null && (partner == null || partner.arrest == null)) {
            super.planAttack();
        }
    }

    @Override
    AbstractPlayer.CharacterState createDeathState(AbstractPlayer shooter, WeaponType weapon, int shotCount) {
        AbstractPlayer.CharacterState deathState = super.createDeathState(shooter, weapon, shotCount);

        new ScheduledTask() {
            @Override
            public void onTick() {
                SettingsStore.readLong(MapScreen.getGameEngine().getSoundManager().randomDeathSound());
            }
        }.scheduleIn(800);

        // A dead officer drops its arrest with byServer false, so the pending entry is also
        // removed on the server.
        if (arrest != null) {
            cancelArrest(false);
        }

        return deathState;
    }

    @Override
    AbstractPlayer.IStateShooting createShootingState(List<AbstractPlayer> opponents, AbstractPlayer.ShotSequence stateSet) {
        AbstractPlayer.IStateShooting state = super.createShootingState(opponents, stateSet);

        // The announced flag limits this to one scheduled task per record, and only once
        // releaseSuspect or a standalone assault has marked the record resolved.
        if (arrest != null && arrest.resolved && !arrest.announced) {
            new ScheduledTask() {
                @Override
                public void onTick() {
                    SettingsStore.readLong(SoundManager.battleTrack);
                }
            }.scheduleIn(500);

            arrest.announced = true;
        }

        return state;
    }

    /**
     * Charges whoever attacks this officer. The local named arrest shadows the field: it is a
     * record that already involves targetPlayer, looked up with findPoliceForPlayer and then
     * findPoliceWithTarget, and it may belong to a different officer.
     */
    @Override
    AbstractPlayer.CharacterState createAttackState(AbstractPlayer targetPlayer, PositionAndElevation position,
            VehicleInstance currentVehicle, int amount) {
        AbstractPlayer.CharacterState state = super.createAttackState(targetPlayer, position, currentVehicle, amount);
        ArrestRecord arrest = MapScreen.getInstance().findPoliceForPlayer(targetPlayer);

        if (arrest == null) {
            arrest = MapScreen.getInstance().findPoliceWithTarget(targetPlayer);
        }

        if (!isDead()) {
            if (arrest != null) {
                // An unresolved record is released first, which makes its suspect a pending target
                // of this officer.
                if (!arrest.resolved) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(116.0F), 't', 'a', 'c',
                            (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), 'd', ' ', (char) Math.abs(98),
                            (char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L),
                            (char) (int) Math.abs(99.0), 'o', 'm', (char) (int) Math.abs(112L), 'l', 'i',
                            (char) Math.abs(99), (char) (int) Math.abs(101L), (char) Math.abs(44), ' ', 's', 't',
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), (char) Math.abs(116),
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), 'g', ' ', 'f',
                            (char) (int) Math.abs(105.0F), 'g', (char) Math.abs(104), (char) Math.abs(116), ' ', 'w',
                            'i', (char) Math.abs(116), (char) (int) Math.abs(104L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(115L), (char) Math.abs(117),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(101L), 'c',
                            (char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(111), (char) Math.abs(111)}));

                    releaseSuspect(arrest);
                }

                // An attacker who is an accomplice on that record is charged through
                // addCrimeAgainst, the main suspect through addCrime: on foot with assault during
                // arrest, in a stolen vehicle with grand theft auto, and in a vehicle that is not
                // stolen with nothing. An attacker who is neither gets no charge.
                if (!arrest.getSuspect().player.equals(targetPlayer)) {
                    for (ArrestRecord.Suspect accomplice : arrest.getAccomplices()) {
                        if (accomplice.player.equals(targetPlayer)) {
                            if (currentVehicle == null) {
                                arrest.addCrimeAgainst(targetPlayer, Crime.ASSAULT_DURINGARREST);
                            }

                            if (currentVehicle != null && currentVehicle.getVehicleEntity().isStolen()) {
                                arrest.addCrimeAgainst(targetPlayer, Crime.GRAND_THEFT_AUTO);
                            }

                            // Stops at the first match; addCrimeAgainst is only reached for a
                            // player found in the list, so it does not throw here.
                            break;
                        }
                    }
                } else {
                    if (currentVehicle == null) {
                        arrest.addCrime(Crime.ASSAULT_DURINGARREST);
                    }

                    if (currentVehicle != null && currentVehicle.getVehicleEntity().isStolen()) {
                        arrest.addCrime(Crime.GRAND_THEFT_AUTO);
                    }
                }
            } else {
                // No record involves the attacker, so this officer opens its own under arrestLock
                // if it has none, charged with standalone assault plus grand theft auto when the
                // vehicle is stolen.
                synchronized (Police.arrestLock) {
                    if (arrest == null && this.arrest == null) {
                        Log.debug(new String(new char[]{'P', (char) (int) Math.abs(111.0), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)})
                                + this + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(119.0), 'a', 's', ' ', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(106.0F), 'u', 'r',
                                (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0F), 'b',
                                (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(91.0F)}) + targetPlayer
                                + new String(new char[]{(char) Math.abs(93), ',', ' ', 'i',
                                (char) (int) Math.abs(110.0), 'i', 't', 'i', (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) Math.abs(110), 'g',
                                (char) Math.abs(32), 'a', (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), 't'}));

                        ArrestRecord r = new ArrestRecord(this, new ArrestRecord.Suspect(targetPlayer, Crime.ASSAULT_STANDALONE),
                                new ArrayList<ArrestRecord.Suspect>(), 0, 0);

                        if (currentVehicle != null && currentVehicle.getVehicleEntity().isStolen()) {
                            r.addCrime(Crime.GRAND_THEFT_AUTO);
                        }

                        // arrestedAt is stamped and resolved set at once, so this arrest skips the
                        // approach and the warning: route following starts an approach only while
                        // arrestedAt is 0, and the prone stage needs resolved to be false.
                        r.arrestedAt = System.currentTimeMillis();
                        r.resolved = true;

                        // The warning message carries no accomplice ids and null for both warning
                        // lines, as no line is spoken for this arrest.
                        MapScreen.getInstance().sendMessage(new CometMessagePlayer.ArrestWarningGiven(r.getId(),
                                getEntityId(), getCharacter().getPosition(), r.getSuspect().getPlayer().getEntityId(),
                                new ArrayList<Long>(), null, null, ArrestRecord.mapByPlayerId(r.getCrimesByPlayer()),
                                r.getFine(), r.getBounty()));

                        setArrest(r);

                        // On foot, the announcement happens right away and announced is set, so
                        // createShootingState does not repeat it.
                        if (currentVehicle == null) {
                            SettingsStore.readLong(SoundManager.battleTrack);
                            r.announced = true;
                        }
                    }
                }
            }
        }

        return state;
    }

    /**
     * True only while the officer is completing and its target equals the accepting player, which
     * ties the suspect that concludeArrest handed over to this officer.
     */
    @Override
    public boolean canAssign(AbstractPlayer acceptingPlayer) {
        return getCurrentState() instanceof PoliceStateArrestingCompleting
                && ((PoliceStateArrestingCompleting) getCurrentState()).target.equals(acceptingPlayer);
    }

    public static class RouteArrestCompleting extends Route {
        private static final long serialVersionUID = 1L;

        public RouteArrestCompleting(List<Route.WayPoint> wayPoints) {
            super(wayPoints);
        }
    }

    /**
     * Adds the five police-only states to Enemy's manager; policeStateManager is the one
     * implementation, reached through applyStateTransition.
     */
    private abstract static class StateManagerPolice extends Enemy.StateManagerEnemy {
        abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState theIntendedState,
                PoliceStateArrestingMovingToArrest state);

        abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState theIntendedState,
                PoliceStateArrestingMovingToArrestFollowing state);

        abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState theIntendedState,
                PoliceStateArrestingProne state);

        abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState theIntendedState,
                PoliceStateArrestingProneFollowing state);

        abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState theIntendedState,
                PoliceStateArrestingCompleting state);
    }

    /**
     * target is the player being taken, read by canAssign.
     */
    private static class PoliceStateArrestingCompleting extends AbstractPlayer.StateIdleWithWeaponNoVehicle {
        AbstractPlayer target;

        public PoliceStateArrestingCompleting(AbstractPlayer player, AbstractPlayer target) {
            super(player);

            this.target = target;
        }
    }

    /**
     * ProneFollowing and Prone differ from their base only by type, which is what the handlers
     * test.
     */
    private static class PoliceStateArrestingProneFollowing extends AbstractPlayer.StateIdleWithWeaponNoVehicle {
        public PoliceStateArrestingProneFollowing(AbstractPlayer player) {
            super(player);
        }
    }

    private static class PoliceStateArrestingProne extends AbstractPlayer.StateIdleWithWeaponNoVehicle {
        public PoliceStateArrestingProne(AbstractPlayer player) {
            super(player);
        }
    }

    /**
     * Both approach states run by default and extend StateIdle, which is why the StateIdle handler
     * tests the exact class.
     */
    private static class PoliceStateArrestingMovingToArrestFollowing extends AbstractPlayer.StateIdle {
        public PoliceStateArrestingMovingToArrestFollowing(AbstractPlayer player) {
            super(player);
        }

        @Override
        boolean isRunningByDefault() {
            return true;
        }
    }

    private static class PoliceStateArrestingMovingToArrest extends AbstractPlayer.StateIdle {
        public PoliceStateArrestingMovingToArrest(AbstractPlayer player) {
            super(player);
        }

        @Override
        boolean isRunningByDefault() {
            return true;
        }
    }

    /**
     * One arrest: the officer, a main suspect and accomplices, each with a set of crimes, plus the
     * stamps that show how far it has got.
     */
    public static class ArrestRecord {
        /**
         * Rekeys crimes by entity id for messages. Two players with the same id would collapse
         * into one entry, the later one in iteration order winning.
         */
        public static Map<Long, List<Crime>> mapByPlayerId(Map<AbstractPlayer, List<Crime>> crimesByPlayer) {
            Map<Long, List<Crime>> newCrimesByPlayer = new HashMap<Long, List<Crime>>();

            for (Map.Entry<AbstractPlayer, List<Crime>> entry : crimesByPlayer.entrySet()) {
                newCrimesByPlayer.put(entry.getKey().getEntityId(), entry.getValue());
            }

            return newCrimesByPlayer;
        }

        /**
         * Random value from Math.random as a string, used as the key for pending requests,
         * settings and messages.
         */
        private String arrestId;
        /**
         * Zero until the officer reaches the suspect or finds it dead, or set at creation time for
         * a standalone assault; DelayEvent shifts it once it is set.
         */
        private long arrestedAt;
        /**
         * Zero until completeArrest gets past its departure test.
         */
        private long completedAt;
        /**
         * Returned by concludeArrest's Supplier; set only through setOnDone.
         */
        private Callback onDone;
        private Police officer;
        /**
         * Set when the suspect moves off while the officer is prone; it lets a lone officer give
         * up and lets setRoute count chases.
         */
        private boolean warned;
        private boolean chasing;
        /**
         * Creation time, shifted by DelayEvent; the baseline for the 30-second timeout when no
         * other stamp is set.
         */
        private long timer;
        /**
         * Time of the last counted chase route, stamped by setRoute.
         */
        private long lastChaseTime;
        private int fine;
        private int bounty;
        private Suspect suspect;
        private List<Suspect> accomplices;
        /**
         * Suspect position at warning time, read by the 50-pixel test in the prone handler; null
         * before the warning.
         */
        private Position lastPosition;
        /**
         * Stopwatch created by beginArrest and stored by its callback.
         */
        private ProgressSprite2 warningSprite;
        /**
         * Set by releaseSuspect and by standalone assaults; once true the prone stage does not
         * start.
         */
        private boolean resolved;
        /**
         * Guards the one-time announcement in createShootingState.
         */
        private boolean announced;

        /**
         * timer starts at creation, so an arrest that never progresses is given up 30 seconds
         * after this, less any shift from DelayEvent.
         */
        public ArrestRecord(Police officer, Suspect suspect, List<Suspect> accomplices, int fine, int bounty) {
            this.arrestId = String.valueOf(Math.random());
            this.timer = System.currentTimeMillis();
            this.officer = officer;
            this.suspect = suspect;
            this.accomplices = accomplices;
            this.fine = fine;
            this.bounty = bounty;
        }

        public Police getOfficer() {
            return officer;
        }

        public Suspect getSuspect() {
            return suspect;
        }

        public String getId() {
            return arrestId;
        }

        public long getArrestedAt() {
            return arrestedAt;
        }

        public boolean isWarned() {
            return warned;
        }

        public boolean isChasing() {
            return chasing;
        }

        public void setOnDone(Callback onDone) {
            this.onDone = onDone;
        }

        public void setWarned(boolean b) {
            warned = b;
        }

        public void setChasing(boolean b) {
            chasing = b;
        }

        /**
         * Adds a crime to the accomplice matching player, ignoring one already present; assault
         * during arrest replaces resisting. The loop stops at the first match, and a player not
         * among the accomplices throws IllegalStateException.
         */
        public void addCrimeAgainst(AbstractPlayer player, Crime crime) {
            boolean gotcha = false;

            for (Suspect accomplice : accomplices) {
                if (accomplice.getPlayer().equals(player)) {
                    if (!accomplice.crimes.contains(crime)) {
                        accomplice.crimes.add(crime);

                        if (crime.equals(Crime.ASSAULT_DURINGARREST)) {
                            accomplice.crimes.remove(Crime.RESISTING);
                        }

                        // Only a PlayerHandle accomplice for which MapScreen has a feature under
                        // this arrest id gets an updated pending request, carrying a copy of its
                        // crimes so later changes to the set do not alter the list in the message.
                        if (accomplice.getPlayer() instanceof AbstractPlayer.PlayerHandle
                                && MapScreen.getInstance().hasFeature(arrestId)) {
                            Log.debug(new String(new char[]{'S', (char) (int) Math.abs(97L), 'v', 'i', (char) Math.abs(110), 'g',
                                    ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(101L), 'n',
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                                    'g', (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(114.0), 'r',
                                    (char) Math.abs(101), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(32.0), 'o', 'n', (char) Math.abs(32), 's',
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(118),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
                                    'f', 'o', 'r', (char) Math.abs(32), (char) (int) Math.abs(99.0F), (char) Math.abs(104),
                                    'a', (char) Math.abs(114), (char) Math.abs(97), (char) (int) Math.abs(99L),
                                    (char) Math.abs(116), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
                                    (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + accomplice.getPlayer()
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));

                            ArrestSavePendingRequest message = new ArrestSavePendingRequest(arrestId,
                                    accomplice.getPlayer().getEntityId(), new ArrayList<Crime>(accomplice.crimes), fine, bounty);

                            MapScreen.getConnection().send(message, new RequestHandler<>(message));
                        }
                    }

                    gotcha = true;
                    break;
                }
            }

            if (!gotcha) {
                throw new IllegalStateException(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(99L),
                        'c', (char) Math.abs(111), (char) Math.abs(109), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(108L), (char) Math.abs(105), (char) Math.abs(99),
                        (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(110.0), 'o', 't', ' ',
                        (char) (int) Math.abs(102.0), (char) Math.abs(111), (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(110.0F), 'd', ' ', '['}) + player
                        + new String(new char[]{(char) (int) Math.abs(93L)}));
            }
        }

        /**
         * Lists the id, fine, bounty, officer, suspect player, accomplices, resolved flag and
         * lastChaseTime for log lines.
         */
        @Override
        public String toString() {
            return new String(new char[]{(char) (int) Math.abs(85.0F), (char) (int) Math.abs(73L),
                    (char) (int) Math.abs(68.0), (char) (int) Math.abs(32.0F), '=', ' '}) + arrestId
                    + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0), (char) Math.abs(97),
                    (char) (int) Math.abs(108.0F), (char) Math.abs(99), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(61.0F), (char) Math.abs(32)}) + fine + new String(new char[]{',', ' ',
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 'l',
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(117L), 'c', (char) Math.abs(116),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0), ' '}) + bounty
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32),
                    (char) (int) Math.abs(111.0F), 'f', (char) (int) Math.abs(102L), (char) (int) Math.abs(105.0), 'c',
                    (char) (int) Math.abs(101.0), 'r', (char) Math.abs(32), '=', ' '}) + officer + new String(new char[]{',',
                    ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(117L), 's', (char) (int) Math.abs(112.0),
                    'e', (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) Math.abs(32), '=', ' '}) + suspect.getPlayer()
                    + new String(new char[]{(char) Math.abs(44), ' ', 'a', (char) (int) Math.abs(99.0F), 'c',
                    (char) (int) Math.abs(111.0), (char) Math.abs(109), 'p', 'l', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(99.0), (char) Math.abs(101), 's', (char) Math.abs(32), '=', ' '}) + accomplices
                    + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) Math.abs(102),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), ' '}) + resolved
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                    (char) Math.abs(99), (char) Math.abs(104), (char) (int) Math.abs(97.0), (char) (int) Math.abs(115L),
                    'i', 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L),
                    (char) (int) Math.abs(32.0)}) + lastChaseTime;
        }

        /**
         * The Set makes a repeated crime a no-op, and assault during arrest removes resisting. For
         * example, dealing and resisting plus assault during arrest leave dealing and assault
         * during arrest, while resisting added after that is kept alongside.
         */
        public void addCrime(Crime crime) {
            if (suspect.crimes.contains(crime)) {
                return;
            }

            suspect.crimes.add(crime);

            if (crime.equals(Crime.ASSAULT_DURINGARREST)) {
                suspect.crimes.remove(Crime.RESISTING);
            }

            // The same server update as in addCrimeAgainst, for the main suspect.
            if (suspect.getPlayer() instanceof AbstractPlayer.PlayerHandle && MapScreen.getInstance().hasFeature(arrestId)) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(97),
                        (char) (int) Math.abs(118.0F), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                        (char) Math.abs(32), (char) (int) Math.abs(112L), (char) (int) Math.abs(101L), 'n', 'd',
                        (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0),
                        (char) Math.abs(101), 's', 't', (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0), 'n',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(115L), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0F), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(32.0), (char) Math.abs(102), 'o', (char) (int) Math.abs(114L), ' ', 'c',
                        (char) Math.abs(104), (char) (int) Math.abs(97.0), 'r', 'a', (char) (int) Math.abs(99.0F), 't',
                        'e', 'r', (char) (int) Math.abs(32.0), '['}) + suspect.getPlayer()
                        + new String(new char[]{(char) (int) Math.abs(93.0)}));

                ArrestSavePendingRequest message = new ArrestSavePendingRequest(arrestId, suspect.getPlayer().getEntityId(),
                        new ArrayList<Crime>(suspect.crimes), fine, bounty);

                MapScreen.getConnection().send(message, new RequestHandler<>(message));
            }
        }

        public List<Suspect> getAccomplices() {
            return accomplices;
        }

        /**
         * Builds a fresh map on each call with fixed-size lists from Arrays.asList, so callers get
         * a snapshot they cannot grow. An accomplice who is also the suspect would replace the
         * suspect's entry.
         */
        public Map<AbstractPlayer, List<Crime>> getCrimesByPlayer() {
            Map<AbstractPlayer, List<Crime>> crimesByPlayer = new HashMap<AbstractPlayer, List<Crime>>();

            crimesByPlayer.put(suspect.player, Arrays.asList(suspect.getCrimes()));

            for (Suspect accomplice : accomplices) {
                crimesByPlayer.put(accomplice.player, Arrays.asList(accomplice.getCrimes()));
            }

            return crimesByPlayer;
        }

        public int getFine() {
            return fine;
        }

        public int getBounty() {
            return bounty;
        }

        /**
         * A charged player; the HashSet drops repeated crimes passed to the constructor, and
         * getCrimes returns them in no defined order.
         */
        public static class Suspect {
            private AbstractPlayer player;
            private Set<Crime> crimes;

            public Suspect(AbstractPlayer player, Crime... crimes) {
                this.player = player;
                this.crimes = new HashSet<Crime>(Arrays.asList(crimes));
            }

            public AbstractPlayer getPlayer() {
                return player;
            }

            public Crime[] getCrimes() {
                return crimes.toArray(new Crime[crimes.size()]);
            }
        }
    }
}
