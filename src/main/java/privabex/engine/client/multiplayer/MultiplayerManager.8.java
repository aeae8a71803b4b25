package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.GameClient;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemoteHumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.ui.dialog.mission.choice.ChoiceDialog;
import privabex.engine.client.ui.dialog.mission.choice.QuantityDialog;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ScheduledTask;

public class MultiplayerManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static MultiplayerManager instance = new MultiplayerManager();

    private volatile String sessionId;
    private volatile MultiplayerMission activeGame;

    private volatile boolean ready;
    private volatile FramedWindow connection;

    private long lastUpdateTime;

    private volatile PlayerRouteState activeDeal;
    private volatile DealKey dealWatcher;

    private MessageDialog waitDialog;
    private MessageDialog alertDialog;
    private ChoiceDialog statusDialog;
    private QuantityDialog confirmDialog2;
    private ConfirmDialog dialog2;
    private ActionPanel notificationDialog;

    private volatile MultiplayerMission pendingSession;
    private Set<MultiplayerMission> sessions;

    private MapInstanceAbstract.MapQueryAbstract mapQuery4;
    private Set<Long> assistIds = new HashSet<>();

    /**
     * Holds the two positions and a long value recorded when a deal dialog is prepared; fields are
     * set only in the constructor.
     */
    private static class DealKey {

        private int playerX;
        private int playerY;
        private int targetX;
        private int targetY;
        private long timestamp;

        public DealKey(int playerX, int playerY, int targetX, int targetY, long timestamp) {
            this.playerX = playerX;
            this.playerY = playerY;
            this.targetX = targetX;
            this.targetY = targetY;
            this.timestamp = timestamp;
        }
    }

    private void showDealDialog(final long dealId, final RemoteHumanPlayer player, TextElement.TextProfileLink profileLink, final Map<String, Integer> counts) {

        HumanPlayer player2 = GameClient.getInstance().getPlayer();

        // The watcher captures both players' positions only when the deal is already active at
        // call time.
        if (activeDeal.isActive()) {
            dealWatcher = new DealKey(player2.getX(), player2.getY(), player.getX(), player.getY(), player.getPlayerId());
        }

        /* Brief delay before showing the dialog. */

        new ScheduledTask() {

            @Override
            public void onTick() {

                // The deal may be cleared during the 500 ms delay; if so, the tick does nothing
                // and no dialog appears.
                if (activeDeal == null) {
                    return;
                }

                // Both players turn to face each other before either dialog is shown.
                GameClient.getInstance().getPlayer().faceTowards(player);
                player.faceTowards(GameClient.getInstance().getPlayer());

                // Activity is read again at tick time, so the branch follows the deal's state
                // after the delay, not at scheduling.
                if (activeDeal.isActive()) {

                    // hasProducts is true only when the bonus kilo entry exists and is above zero.
                    // A missing key counts as none.
                    final boolean hasProducts = counts.get(privabex.engine.client.domain.ProductType.productKiloBonus.getName()) != null
                            && counts.get(privabex.engine.client.domain.ProductType.productKiloBonus.getName()) > 0;

                    statusDialog = new ChoiceDialog(player2, hasProducts, new CallbackParam<ProductType.BonusProduct>() {

                        @Override
                        public void perform(final ProductType.BonusProduct p) {

                            // This guard must run before the unboxing below. Unboxing a null
                            // Integer would throw a bare NullPointerException; this throws
                            // IllegalStateException carrying the counts map instead.
                            if (counts == null || counts.get(p.getName()) == null) {
                                throw new IllegalStateException(new String(new char[]{'E', 'r', 'r',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), ' ',
                                        (char) (int) Math.abs(97.0F), (char) Math.abs(102), (char) Math.abs(116), 'e',
                                        (char) (int) Math.abs(114.0F), ' ', 'b', (char) (int) Math.abs(117.0), 'y',
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) Math.abs(32),
                                        (char) Math.abs(99), 'h', (char) (int) Math.abs(111.0), 'o',
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), 't',
                                        (char) (int) Math.abs(101L), 'm', (char) (int) Math.abs(44.0),
                                        (char) (int) Math.abs(32.0), (char) Math.abs(97), (char) (int) Math.abs(118.0),
                                        (char) (int) Math.abs(97.0), 'i', 'l', (char) (int) Math.abs(97.0), 'b', 'l',
                                        (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(40.0)})
                                        + String.valueOf(counts) + new String(new char[]{(char) Math.abs(41), ' ',
                                        (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(97L), 'v', (char) Math.abs(97), 'i', 'l',
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(98L), (char) Math.abs(108),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) Math.abs(97),
                                        (char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(117.0), 'n',
                                        (char) (int) Math.abs(116.0), ' ', (char) Math.abs(40)})
                                        + String.valueOf((Object) counts.get(p.getName()))
                                        + new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(105.0), 's', ' ', 'n', (char) (int) Math.abs(117.0), 'l',
                                        (char) Math.abs(108)}));
                            }

                            int count = counts.get(p.getName());

                            // A positive deal limit caps the offered quantity; zero or below means
                            // no cap. For example, 12 held with limit 5 offers 5, and 12 held with
                            // limit 0 offers all 12.
                            final int amount = p.getDealLimit() > 0 ? Math.min(count, p.getDealLimit()) : count;

                            confirmDialog2 = new QuantityDialog(p, amount, new CallbackParam<Integer>() {

                                @Override
                                public void perform(final Integer index) {

                                    // The chosen product and quantity are stored on the deal
                                    // before the request goes out. The request's total is index ×
                                    // unit amount, e.g. 4 × 25 = 100.
                                    activeDeal.setState(p);
                                    activeDeal.setIndex(index);

                                    // send deal request
                                    CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.DealBuyRequestFromBuyer(player.getPlayerId(), dealId, p.getName(), index, index.intValue() * p.getAmount()));

                                    // The quantity dialog is removed before the wait dialog is
                                    // shown, so the two are never on screen together.
                                    confirmDialog2.removeFromScreen();

                                    waitDialog.addToScreen();
                                }
                            }) {

                                TimedDialog waitingNotice = new TimedDialog(new String(new char[]{'Y', (char) (int) Math.abs(111.0F), 'u',
                                        (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), 'c',
                                        (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) Math.abs(114),
                                        (char) (int) Math.abs(121L), (char) Math.abs(32), (char) (int) Math.abs(109.0F),
                                        (char) Math.abs(97), (char) (int) Math.abs(120L), '.', ' '})
                                        + GameConstants.maxCarryAmount
                                        + new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                                        'r', (char) Math.abs(111), (char) Math.abs(100), (char) Math.abs(117),
                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), (char) Math.abs(33)}),
                                        true);

                                @Override
                                protected void onCancel() {
                                    // Cancelling quantity selection aborts the whole deal, not
                                    // just this dialog.
                                    MultiplayerManager.this.abortDeal();
                                }

                                @Override
                                protected boolean isAmountAllowed(int index) {

                                    // Only consumable products count toward the carry limit. The
                                    // check is index × unit amount + amount already carried. For
                                    // example, 3 × 10 + 5 = 35 is refused whenever maxCarryAmount
                                    // is below 35.
                                    if (p.isConsumable() && index * p.getAmount() + GameClient.getInstance().getPlayer().getProfile().getCarriedAmount() > GameConstants.maxCarryAmount) {

                                        // The notice is added only if it is not already showing,
                                        // so repeated refused amounts do not stack copies.
                                        if (!waitingNotice.isActive()) {
                                            waitingNotice.addToScreen();
                                        }

                                        return false;
                                    }

                                    return true;
                                }

                            };

                            confirmDialog2.addToScreen();
                        }
                    });

                    statusDialog.addToScreen();

                } else {

                    // Any earlier waiting dialog is dismissed first, so only the latest one is
                    // kept in alertDialog.
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    MessageDialog dialog = new MessageDialog(new StackLayout(new TextElement(
                            TextElement.component(new String(new char[]{(char) (int) Math.abs(87L),
                            'a', (char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) Math.abs(102),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), ' '})), profileLink,
                            TextElement.component(new String(new char[]{(char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(46.0), '.', (char) (int) Math.abs(46.0F)})))),
                            true, new Callback() {

                        @Override
                        public void perform() {
                            // Closing the waiting dialog aborts the deal.
                            MultiplayerManager.this.abortDeal();
                        }
                    });
                    dialog.setInteractive(true);

                    alertDialog = dialog;

                    alertDialog.addToScreen();
                }
            }
        }.scheduleIn(500);
    }

    public static MultiplayerManager getInstance() {
        return instance;
    }

    /**
     * Resolution order is local player, then AI players, then remote players. At each step either
     * the id or the alternate id may match, and the first match wins. An id of zero or below
     * returns null without logging. An unmatched positive id logs a warning and returns null.
     */
    public static AbstractPlayer findPlayerById(final long playerId) {

        AbstractPlayer player = GameClient.getInstance().getPlayer();

        MapInstanceAbstract map = GameClient.getInstance().getMap();

        if (playerId > 0) {

            // Only when the local player matches neither id is it replaced by a search result.
            if (player.getPlayerInfo().getId() != playerId && player.getPlayerInfo().getAlternateId() != playerId) {

                player = null;

                for (AI item : map.getAiPlayers()) {
                    if (item.getPlayerInfo().getId() == playerId || item.getPlayerInfo().getAlternateId() == playerId) {
                        player = item;
                        break;
                    }
                }

                if (player == null) {
                    for (RemotePlayerAbstract item : map.getRemotePlayers().values()) {
                        if (item.getPlayerInfo().getId() == playerId || item.getPlayerInfo().getAlternateId() == playerId) {
                            player = item;
                            break;
                        }
                    }
                }
            }

            if (player == null) {

                Log.warn(new String(new char[]{(char) Math.abs(67), 'h', (char) (int) Math.abs(97.0F), 'r',
                        (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(114L), ' ', 'n', 'o', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(102), (char) Math.abs(111),
                        (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F), 's', 'i',
                        (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F)}) + playerId + new String(new char[]{' ',
                        '(', 'h', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0),
                        'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114.0F), ' ', 'i', 'd', (char) Math.abs(32), (char) (int) Math.abs(61.0),
                        (char) Math.abs(32)}) + GameClient.getInstance().getPlayer().getPlayerInfo().getId()
                        + new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0), 'e', 'r', 's',
                        (char) (int) Math.abs(105L), 's', 't', 'e', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0), 'i', (char) Math.abs(100), '='})
                        + GameClient.getInstance().getPlayer().getPlayerInfo().getAlternateId()
                        + new String(new char[]{(char) (int) Math.abs(41.0F)}));
            }
        } else {
            player = null;
        }

        return player;
    }

    /**
     * The local player is matched on getPlayerId only, and remote players by map key. Anything
     * else goes to the map's own lookup with true as its second argument.
     */
    final AbstractPlayer resolvePlayer(final long id, final HumanPlayer player3, final MapInstanceAbstract map3) {

        if (id == player3.getPlayerId()) {
            return player3;
        }

        if (map3.getRemotePlayers().keySet().contains(id)) {
            return map3.getRemotePlayers().get(id);
        }

        return map3.findPlayer(id, true);
    }

    /**
     * When checkView is false, only AI inside some human player's viewport box is collected. When
     * it is true, every AI passes the viewport test. In both cases the type and state filters
     * below still apply.
     */
    private HashSet<RemotePedestrianInfo> collectNearbyPedestrians(final boolean checkView) {

        MapInstanceAbstract map = GameClient.getInstance().getMap();

        // A HashSet keeps only one entry per equal RemotePedestrianInfo.
        HashSet<RemotePedestrianInfo> nearbyPedestrians = new HashSet<RemotePedestrianInfo>();

        List<Rectangle> playerViewports = null;

        /* Assemble list of player viewports. */
        if (!checkView) {

            playerViewports = new ArrayList<Rectangle>();

            // The box is 1600 × 1120 with offsets 800 and 560, which are half its width and
            // height. For example, a value of 2000 gives a box starting at 1200 and 1440.
            int playerX = GameClient.getInstance().getPlayer().getCenterX2() - 800;
            int playerY = GameClient.getInstance().getPlayer().getCenterX2() - 560;

            playerViewports.add(new Rectangle(playerX, playerY, 1600, 1120));

            for (RemotePlayerAbstract player : map.getRemotePlayers().values()) {

                // Remote humans without a remote profile contribute no viewport. Other remote
                // player types are never considered.
                if (player instanceof RemoteHumanPlayer && ((RemoteHumanPlayer) player).getRemoteProfile() != null) {

                    playerX = player.getCenterX2() - 800;
                    playerY = player.getCenterX2() - 560;

                    playerViewports.add(new Rectangle(playerX, playerY, 1600, 1120));
                }
            }
        }

        /* Include pedestrians in player viewport. */
        nextAi:
        for (AI ai : map.getAiPlayers()) {

            // AI in a vehicle is never collected.
            if (ai.getVehicle2() != null) {
                continue;
            }

            if (!checkView) {

                boolean visible = false;

                for (Rectangle view : playerViewports) {

                    if (view.containsRectangle(ai.getBounds())) {
                        visible = true;
                        break;
                    }
                }

                if (!visible) {
                    continue nextAi;
                }
            }

            if (ai instanceof Pedestrian) {

                Pedestrian pedestrian = (Pedestrian) ai;

                // Pedestrians are sent only if they may spawn remotely and are not occupied.
                if (pedestrian.canSpawnRemote() && !pedestrian.isOccupied()) {
                    nearbyPedestrians.add(createRemotePedestrianInfo(pedestrian));
                }
            }

            if (ai instanceof Enemy) {

                // Leader and dismissed gangsters are always skipped, as is any engaged enemy.
                if (ai instanceof Gangster && (((Gangster) ai).isLeaderGangster() || ((Gangster) ai).isDismissed())) {
                    continue;
                }

                if (((Enemy) ai).isEngaged()) {
                    continue;
                }

                /* Busy anchored gangsters are always included, others only when free or anchored. */
                boolean isBusyAnchoredGangster = ai instanceof Gangster && ((Gangster) ai).getAnchorPosition() != null && ((Gangster) ai).isGangsterBusy();

                // An occupied enemy is still included when it is a gangster with an anchor
                // position. An unoccupied enemy is always included.
                if (isBusyAnchoredGangster
                        || !((Enemy) ai).isOccupied() || (ai instanceof Gangster && ((Gangster) ai).getAnchorPosition() != null)) {
                    nearbyPedestrians.add(createRemotePedestrianInfo((Enemy) ai));
                }

            }

        }

        // The count is logged only in viewport mode.
        if (!checkView) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), 'n', (char) Math.abs(99),
                    (char) (int) Math.abs(108.0), 'u', (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L), 'n',
                    'g', (char) (int) Math.abs(32.0)}) + nearbyPedestrians.size()
                    + new String(new char[]{(char) (int) Math.abs(32.0F), 'A', 'I', (char) Math.abs(32),
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(97L), 't', (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(40.0), (char) (int) Math.abs(111.0F), 'u',
                    (char) (int) Math.abs(116L), (char) Math.abs(32), 'o', 'f', ' '}) + map.getAiPlayers().size()
                    + new String(new char[]{(char) Math.abs(41)}));
        }

        return nearbyPedestrians;
    }
}
