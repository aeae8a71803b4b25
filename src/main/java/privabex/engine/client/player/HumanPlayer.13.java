package privabex.engine.client.player;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.game.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.SoundEffect;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.tasks.FramedWindow;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

    private static BiFunction<Shape, Boolean, Integer> shapeDimension =
        new BiFunction<Shape, Boolean, Integer>() {
            @Override
            public Integer apply(Shape shape, Boolean horiz) {
                return horiz ? shape.getX() : shape.getY();
            }
        };

    private static BiFunction<Shape, Boolean, Integer> heightOrWidth =
        new BiFunction<Shape, Boolean, Integer>() {
            @Override
            public Integer apply(Shape shape, Boolean horiz) {
                return horiz ? shape.getY() : shape.getX();
            }
        };

    private static BiFunction<Shape, Boolean, Integer> originXOrY =
        new BiFunction<Shape, Boolean, Integer>() {
            @Override
            public Integer apply(Shape shape, Boolean horiz) {
                return horiz ? shape.getHeight() : shape.getWidth();
            }
        };

    private static BiFunction<Shape, Boolean, Integer> originYOrX =
        new BiFunction<Shape, Boolean, Integer>() {
            @Override
            public Integer apply(Shape shape, Boolean horiz) {
                return horiz ? shape.getWidth() : shape.getHeight();
            }
        };

    private static BiFunction<Position, Boolean, Integer> coordinateSelector =
        new BiFunction<Position, Boolean, Integer>() {
            @Override
            public Integer apply(Position pos, Boolean horiz) {
                return horiz ? pos.getRoundedX() : pos.getRoundedY();
            }
        };

    private static BiFunction<Position, Boolean, Integer> positionAxisB =
        new BiFunction<Position, Boolean, Integer>() {
            @Override
            public Integer apply(Position pos, Boolean horiz) {
                return horiz ? pos.getRoundedY() : pos.getRoundedX();
            }
        };

    private static class HumanStateExecutionPointing extends StateIdleWithWeaponNoVehicle {
        private Gangster worker;
        private Position workerOriginalPosition_;
        private volatile boolean executionCompleted;
        private Position playerPosition;
        private volatile long startTime;

        public HumanStateExecutionPointing(AbstractPlayer parentPlayer, Gangster worker, Position workerOriginalPosition_, boolean executionCompleted) {
            super(parentPlayer);
            this.worker = worker;
            this.workerOriginalPosition_ = workerOriginalPosition_;
            this.executionCompleted = executionCompleted;

            // The player's centre and the start time are captured at construction, when the
            // pointing state begins.
            playerPosition = new Position(MapScreen.getInstance().getPlayer().getCenterPosition());
            startTime = System.currentTimeMillis();
        }
    }

    private static class HumanStateExecutionShooting extends StateShootingNoVehicle {
        private Gangster worker;

        public HumanStateExecutionShooting(AbstractPlayer parentPlayer, WeaponType weaponType, Gangster worker) {
            super(parentPlayer, weaponType);
            this.worker = worker;
        }
    }

    private static class HumanStateExecutionDrawWeapon extends StateDrawingNoVehicle {
        private Gangster worker;
        private Position workerOriginalPosition_;

        public HumanStateExecutionDrawWeapon(AbstractPlayer parentPlayer, Gangster worker, Position workerOriginalPosition_) {
            super(parentPlayer);
            this.worker = worker;
            this.workerOriginalPosition_ = workerOriginalPosition_;
        }
    }

    private static class HumanStateExecutionRunToSpot extends StateIdle {
        private boolean routeComplete;
        private Gangster worker;
        private Position workerOriginalPosition_;

        public HumanStateExecutionRunToSpot(AbstractPlayer player, Gangster worker) {
            super(player);
            this.worker = worker;
            // The worker's centre is captured when the state is built, so it records where the
            // worker stood before the run began.
            this.workerOriginalPosition_ = new Position(worker.getCenterPosition());
        }
    }

    /**
     * One overload per execution state, so each human execution step is handled by its own method.
     */
    private static abstract class StateManagerHuman extends StateManager {

        abstract CharacterState manageState(CharacterState state, HumanStateExecutionRunToSpot executionRunToSpot);

        abstract CharacterState manageState(CharacterState state, HumanStateExecutionDrawWeapon humanStateExecutionDrawWeapon);

        abstract CharacterState manageState(CharacterState state, HumanStateExecutionShooting humanStateExecutionShooting);

        abstract CharacterState manageState(CharacterState state, HumanStateExecutionPointing humanStateExecutionPointing);
    }

    private Map<Long, Integer> costCache = new HashMap<>();
    private Set<Territory> visitedTerritories = new HashSet<>();
    private ToggleTimer actionLock;
    private AbstractPlayer activePlayer;
    private AbstractPlayer targetPlayer;
    private int cash;
    private boolean attacking;
    private volatile PlayerAssigner<AbstractPlayer> callbackTarget;
    private volatile Orientation driveOrientation;

    public void sellDrugs(final RemotePlayerInfo player) {
        if (!player.isInterested()) {
            MapScreen.getInstance().createSprite(Utterances.pickLeveledUtterance(Utterances.refuseResponses,
                    player.getLevel()), (AbstractPlayer) player);
        } else {
            // A customer with no referral, or whose referral is available, is served directly.
            // Otherwise the customer points to the referral in a speech bubble.
            if (player.getReferral() == null || player.getReferral().isAvailable()) {
                final AbstractPlayer pa = (AbstractPlayer) player;
                // A customer busy with anything other than idling or waiting for a transaction is
                // left alone. This return also skips setFinished, so the customer can be
                // approached again later.
                if (!(pa.getCurrentState() instanceof StateIdle)
                        && !(pa.getCurrentState() instanceof StateWaitingForTransaction)) {
                    return;
                }
                MapScreen.getInstance().createSprite(player.getGreeting(), pa);
                approachAndTransact(pa, false, new Callback() {
                    @Override
                    public void perform() {
                        // Each callback stops early once the customer is already served, so a
                        // served customer gets neither a closing line, nor a second sale, nor a
                        // release.
                        if (player.isServed()) {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(84.0F), 'r', (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(103.0), ' ', (char) Math.abs(116),
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(115.0F), 'e', (char) Math.abs(108), (char) Math.abs(108), ' ',
                                    (char) Math.abs(116), 'o', ' ', 's', (char) Math.abs(97), 'm', 'e',
                                    (char) (int) Math.abs(32.0), 'c', (char) Math.abs(117),
                                    (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), 'a',
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), ' ', (char) Math.abs(40),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(114.0), 't', ')'}));
                            return;
                        }
                        MapScreen.getInstance().createSprite(
                                Utterances.pickUtterance(Utterances.dealClosingLines), HumanPlayer.this);
                    }
                }, new Callback() {
                    @Override
                    public void perform() {
                        if (player.isServed()) {
                            Log.warn(new String(new char[]{'T', (char) (int) Math.abs(114L), (char) (int) Math.abs(121.0),
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 't',
                                    (char) (int) Math.abs(111L), ' ', 's', 'e', (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32L), 't',
                                    (char) Math.abs(111), (char) (int) Math.abs(32L), 's', (char) Math.abs(97), 'm',
                                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0), (char) Math.abs(116),
                                    (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(101.0),
                                    (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(105),
                                    (char) Math.abs(110), (char) Math.abs(32), '(', 's', (char) Math.abs(116),
                                    (char) Math.abs(97), 'r', (char) Math.abs(116), ')'}));
                            return;
                        }

                        // Sells no more than is in stock. For example, a demand of 5 with a stock
                        // of 3 sells 3, leaves the stock at 0 and adds 3 * UNIT_PRICE to the stat.
                        int transactionAmount = Math.min(player.getDemand(), getProfile().getStock());

                        getProfile().setStock(getProfile().getStock() - transactionAmount);
                        int unitPrice = GameConstants.UNIT_PRICE;
                        adjustStat(unitPrice * transactionAmount);
                        SoundPlayer.play(SoundEffect.SALE);

                        // The sale holds actionLock and records both parties until the last
                        // callback releases them. Anything that reads activePlayer or targetPlayer
                        // sees them set only between these two callbacks.
                        actionLock.setActive(true);
                        activePlayer = HumanPlayer.this;
                        targetPlayer = (AbstractPlayer) player;
                        player.setHidden(true);

                        // The resource detail text is built only while a multiplayer session
                        // exists; otherwise null is logged as the detail.
                        Stats.logResourceDetail(Stats.StatsResource.DRUGS_SOLD,
                                MultiplayerManager.getInstance().getSession() != null
                                        ? new String(new char[]{'D', (char) Math.abs(117), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(111), 'u', (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(111.0F), 'i', (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(103.0), (char) Math.abs(32), '\''})
                                        + MultiplayerManager.getInstance().getSession().getName() + new String(new char[]{'\'',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), 'i',
                                        (char) (int) Math.abs(115.0F), 's', (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                                        (char) (int) Math.abs(110.0F)})
                                        : null);

                        dropBonuses(unitPrice, transactionAmount);
                    }
                }, new Callback() {
                    @Override
                    public void perform() {
                        if (player.isServed()) {
                            Log.warn(new String(new char[]{'T', (char) (int) Math.abs(114.0), (char) Math.abs(121), 'i',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(32L), (char) Math.abs(116), 'o', (char) Math.abs(32), 's',
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(108), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(111L),
                                    ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(109.0F), (char) Math.abs(101), ' ', 'c', 'u',
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(109L), 'e', (char) Math.abs(114), (char) (int) Math.abs(32.0),
                                    'a', (char) (int) Math.abs(103.0F), 'a', (char) (int) Math.abs(105.0),
                                    (char) Math.abs(110), (char) Math.abs(32), (char) (int) Math.abs(40L),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), (char) Math.abs(100),
                                    (char) Math.abs(41)}));
                            return;
                        }
                        Log.debug(new String(new char[]{'F', (char) (int) Math.abs(105.0F), 'n', 'i', (char) Math.abs(115),
                                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0), 'u', 'c',
                                (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), 'e', ' ',
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(97L),
                                'n', (char) Math.abs(115), (char) (int) Math.abs(97.0), 'c',
                                (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(110.0F)}));
                        // Releases what the sale callback set, in the reverse order. This is
                        // skipped when the customer is already served, so the lock stays as it
                        // was.
                        actionLock.setActive(false);
                        activePlayer = null;
                        targetPlayer = null;
                    }
                }, true, null, null, null);
                // Returning here keeps the customer unfinished while the approach and transaction
                // run. Only the refusal and referral paths mark the customer finished.
                return;
            } else {
                MapScreen.getInstance().createSpeechBubble(Utterances.pickLeveledUtterance(Utterances.referralResponses,
                        player.getLevel()), (AbstractPlayer) player, player.getReferral());
            }
        }
        // Reached after a refusal or a referral reply; both end this customer's turn.
        player.setFinished(true);
    }

    @Override
    boolean canOccupy(int xPos, int yPos) {
        // The whole bounds size is tested at the given position, not a single point.
        return MapScreen.getInstance().getMap().isFree(xPos, yPos, getBounds().getWidth(), getBounds().getHeight());
    }

    public boolean canFace(Orientation orientation) {
        return startDrivingRoute(orientation, null);
    }

    @Override
    void onTick() {
        // The base tick runs before the loader's pending actions, so those actions see this tick's
        // state.
        super.onTick();
        PrivabexEngineCoreLoader.getInstance().tickPendingActions();
    }

    @Override
    public float getBaseSpeed() {
        return 3.0465949F;
    }

    @Override
    public float getMoveSpeed() {
        return 1.2544802F;
    }

    /**
     * Buying needs either buy button pressed and no stock in hand. Selling needs stock, so the two
     * are never both allowed for the same stock state.
     */
    public boolean canBuy() {
        return canStartTask(MapScreen.getInstance().getDialog().getBuyButton().isPressed()
                || MapScreen.getInstance().getDialog().getBuyAltButton().isPressed())
                && !hasStock() && !isBuyBlocked();
    }

    public boolean canSell() {
        return canStartTask(MapScreen.getInstance().getDialog().getSellButton().isPressed()
                || MapScreen.getInstance().getDialog().getSellAltButton().isPressed())
                && hasStock() && !isSellBlocked();
    }

    /**
     * Picks the vehicle area whose origin lies closest to the destination across that area's long
     * axis, then drives along that axis to the destination coordinate. An area counts as
     * horizontal only when getWidth2() is strictly greater than getHeight2(), so a square area is
     * treated as vertical. For example, an area at x=100, y=40, width 200, height 20 is
     * horizontal. For the destination (150, 55) it scores |40 - 55| = 15, and it spans the
     * destination because 150 lies between 100 and 300. Returns false when the vehicle has no
     * areas.
     */
    public boolean moveToNearestEdge(Position destination) {
        MapArea nearest = null;
        int distance = 0;

        // Closest area across its long axis wins; on a tie prefer the one spanning the destination
        for (MapArea b : MapAreas.from(getVehicle2().getAreas())) {
            if (nearest == null) {
                boolean horiz = b.getWidth2() > b.getHeight2();
                // heightOrWidth yields the shape's y for a horizontal area and x otherwise.
                // positionAxisB takes the matching destination coordinate, so the distance runs
                // across the area, not along it.
                distance = Math.abs(heightOrWidth.apply(b.getShape(),
                        horiz) - positionAxisB.apply(destination, horiz));
                nearest = b;
            } else {
                boolean horiz = b.getWidth2() > b.getHeight2();
                int dist = Math.abs(heightOrWidth.apply(b.getShape(),
                        horiz) - positionAxisB.apply(destination, horiz));
                // A strictly smaller distance replaces the current choice, so on equal scores the
                // earlier area is kept unless the tie rule below applies.
                if (dist < distance) {
                    nearest = b;
                    distance = dist;
                } else if (dist == distance &&
                        (isBetween(coordinateSelector.apply(destination, horiz),
                                shapeDimension.apply(b.getShape(), horiz),
                                shapeDimension.apply(b.getShape(), horiz) +
                                        originYOrX.apply(b.getShape(), horiz)) ||
                                (!isBetween(coordinateSelector.apply(destination, horiz),
                                        shapeDimension.apply(nearest.getShape(), horiz),
                                        shapeDimension.apply(nearest.getShape(), horiz) +
                                                originYOrX.apply(nearest.getShape(), horiz))
                                        && Math.abs(shapeDimension.apply(b.getShape(), horiz) -
                                        coordinateSelector.apply(destination, horiz)) <
                                        Math.abs(shapeDimension.apply(nearest.getShape(), horiz) -
                                                coordinateSelector.apply(destination, horiz))))) {
                    // The tie rule tests both areas with b's orientation. b wins if its span along
                    // that axis (origin plus originYOrX) contains the destination. Failing that, b
                    // wins only when the current choice does not contain it and b's origin is
                    // nearer to it.
                    nearest = b;
                }
            }
        }

        if (nearest == null) {
            return false;
        }

        Orientation dir;
        int movePos;
        // The direction comes from the chosen area's own orientation and from where the
        // destination lies relative to the vehicle centre. movePos is the destination coordinate
        // on that same axis.
        if (nearest.getWidth2() > nearest.getHeight2()) {
            dir = destination.getRoundedX() < getVehicle2().getCenterX() ? Orientation.WEST : Orientation.EAST;
            movePos = destination.getRoundedX();
        } else {
            dir = destination.getRoundedY() < getVehicle2().getCenterY() ? Orientation.NORTH : Orientation.SOUTH;
            movePos = destination.getRoundedY();
        }

        return startDrivingRoute(dir, movePos);
    }

    public static class AngleRange {
        private int depth;
        private int first;
        private int second;

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }

        public int getDepth() {
            return depth;
        }

        /**
         * The argument order differs from the field order: c goes to second, d to depth and e to
         * first.
         */
        public void set(int a, int b, int c, int d, int e) {
            this.second = c;
            this.depth = d;
            this.first = e;
        }
    }

    public static class CountdownDialog extends FramedWindow {
        GameLoop countdownTimer;
        CallbackParam<Boolean> onComplete;
        TextElement messageText;

        public CountdownDialog(CallbackParam<Boolean> onComplete) {
            super(null, (short) 50, (short) 25);

            this.onComplete = onComplete;
            this.enableFullScreen();

            this.messageText = new TextElement(new String(new char[]{(char) Math.abs(87), (char) Math.abs(97), 'i',
                    (char) (int) Math.abs(116L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) Math.abs(115),
                    (char) (int) Math.abs(112L), 'a', (char) Math.abs(119), 'n', '.', (char) Math.abs(46),
                    (char) (int) Math.abs(46L), ' ', '3', '0', (char) Math.abs(32), (char) (int) Math.abs(115.0),
                    (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(111), 'n', 'd', 's'}));
            this.setContent(new StackLayout(messageText));
        }

        /**
         * The timer is paused before the dialog is removed and the callback runs. Calling finish
         * with true from outside therefore also stops the countdown.
         */
        public void finish(final boolean value) {
            if (countdownTimer != null) {
                countdownTimer.pause();
            }
            removeFromScreen();
            onComplete.perform(value);
        }

        @Override
        public void onShow() {
            // The timer is created only on the first show, and startTime is taken then. Showing
            // the dialog again neither restarts nor resumes a countdown that finish has paused.
            if (countdownTimer == null) {
                final long startTime = System.currentTimeMillis();
                countdownTimer = MapScreen.getGameEngine()
                        .schedule(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop loop) {
                                // Elapsed time is measured from the wall clock, not by counting
                                // ticks, so late or missed ticks do not stretch the countdown. For
                                // example, 12.7 s elapsed truncates to 12, which leaves 18.
                                int elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                                // Clamped at 0 so the text never shows a negative count.
                                int remaining = Math.max(0, 30 - elapsedSeconds);
                                messageText.setText(new String(new char[]{'W', (char) Math.abs(97), 'i',
                                        (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 't',
                                        (char) (int) Math.abs(111.0), ' ', (char) (int) Math.abs(114.0F), 'e',
                                        (char) (int) Math.abs(115.0F), 'p', (char) (int) Math.abs(97L), (char) Math.abs(119),
                                        (char) (int) Math.abs(110.0F), '.', (char) (int) Math.abs(46L), '.',
                                        (char) Math.abs(32)}) + remaining + new String(new char[]{(char) Math.abs(32),
                                        (char) Math.abs(115), (char) Math.abs(101), (char) (int) Math.abs(99L),
                                        (char) Math.abs(111), (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(115.0F)}));
                                // Reaching zero ends the dialog with false. Because finish pauses
                                // the timer, this fires once.
                                if (remaining == 0) {
                                    finish(false);
                                }
                            }
                        });
                countdownTimer.setFrameRate(1000);
            }
        }
    }
}
