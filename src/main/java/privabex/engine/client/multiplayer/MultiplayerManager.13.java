package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.ui.dialog.AcceptDeclineDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ScheduledTask;

/**
 * Holds the client's multiplayer session state. Most fields are volatile so that a write made in
 * one callback is visible to reads in another without extra locking.
 */
public class MultiplayerManager {

    private volatile String sessionId;

    private volatile MultiplayerMission activeGame;
    private volatile boolean ready;

    private volatile MissionCountdown dialog;
    private volatile FramedWindow connection;

    private long lastUpdateTime;

    private volatile PlayerRouteState activeDeal;

    private AcceptDeclineDialog confirmDialog;
    private MessageDialog alertDialog;
    private ActionPanel notificationDialog;

    private volatile MultiplayerMission pendingSession;

    private Set<MultiplayerMission> sessions;

    /**
     * Handles the server notice that a player left the game. If the profile id is the local
     * player's, the whole session is torn down. Otherwise only the matching remote entity is
     * removed.
     */
    private void onPlayerRemoved(CometMessageServer.PlayerRemoved message) {

        // The player and map are captured once up front. The exit task receives these references
        // rather than reading them from MapScreen after teardown.
        HumanPlayer player = MapScreen.getInstance().getPlayer();

        MapInstanceAbstract mia = MapScreen.getInstance().getMap();

        // the local player was removed
        if(message.getProfileId() == MapScreen.getInstance().getProfile().getId()) {

            // With no session id there is nothing to tear down, so the error is reported and the
            // method returns before any state is cleared, the map paused or the connection closed.
            if(getSessionId() == null) {
                MapScreen.reportError(new String(new char[]{(char) (int) Math.abs(71L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(116L), 't', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(101.0), 'm', (char) (int) Math.abs(111L), (char) Math.abs(118),
                        (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0), 'a', (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0F), 'c', 'a', 'l', (char) Math.abs(32),
                        'p', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 'y', 'e',
                        (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(40.0F)})
                        + MapScreen.getInstance().getProfile().getId() + new String(new char[]{(char) (int) Math.abs(47.0)})
                        + MapScreen.getInstance().getProfile().getName()
                        + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(98), (char) (int) Math.abs(117.0F), 't',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(117.0F), 'l',
                        't', (char) (int) Math.abs(105.0F), 'p', 'l', 'a', (char) Math.abs(121), 'e', 'r',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0), 'a', (char) Math.abs(109),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'h', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), (char) Math.abs(97), 'l', 'r',
                        (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100L), (char) (int) Math.abs(121L),
                        ' ', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0), 'e',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), 's', 'e',
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) Math.abs(116), 'o',
                        (char) Math.abs(32), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F), 'l', 'l'}));
                return;
            }

            Log.info(new String(new char[]{'L', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99.0), 'a', 'l', ' ',
                    (char) (int) Math.abs(112L), 'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), 'e',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(114L), (char) Math.abs(32), 'm', (char) Math.abs(105),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0), 'g',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(116), (char) Math.abs(32),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), 'm', (char) (int) Math.abs(111.0F),
                    'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'f',
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L), ' ',
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(108L),
                    (char) Math.abs(116), (char) (int) Math.abs(105L), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e', 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(109.0), 'e'}));

            // The session must be read before setSessionKey(null) and setPendingMission(null)
            // below. The exit task and the null check in the else branch need this captured value.
            final MultiplayerMission currentSession = getCurrentSession();

            setSessionKey(null);
            setPendingMission(null);

            // The dialog state may be absent. Removing its drawable and unregistering the listener
            // happen only when it exists.
            if(getDialogState() != null) {
                PrivabexEngineCoreLoader.getInstance().removeDrawable(getDialogState());
                unregisterListener();
            }

            // Idle state is read before applyPause runs. This way the exit task gets the map's
            // state from before this handler paused it.
            final boolean paused = PrivabexEngineCoreLoader.getInstance().isMapIdle();

            // The map is paused and the connection dropped before any popup appears. Teardown
            // therefore does not wait on the user closing the dialog.
            MapScreen.getInstance().applyPause(true, true);

            CometMessageSender.getInstance().disconnect();

            // One exit task is built and shared by both popup kinds, so the same cleanup runs on
            // either path.
            final Callback callback = new MultiplayerExitTask(currentSession, message, player, mia, paused);

            final FramedWindow popup;

            // A timed-out removal always gets a notice, even without a current session. A plain
            // removal with no current session returns here with no popup. On that path the exit
            // task is not run, although the pause and disconnect above have already happened.
            if (message.getTimedOut()) {
                NoticeDialog notice = new NoticeDialog(new String(new char[]{'Y', 'o', 'u', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0F),
                        (char) Math.abs(116), (char) Math.abs(32), 't', (char) Math.abs(104), 'e',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(108L), (char) Math.abs(116), 'i', (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 'y', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(114L), (char) Math.abs(32), (char) (int) Math.abs(103.0),
                        (char) (int) Math.abs(97.0), 'm', 'e', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(100.0), 'u', (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(116),
                        'o', (char) (int) Math.abs(32.0F), (char) Math.abs(105), 'n', (char) Math.abs(97),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                        (char) (int) Math.abs(118.0), 'i', 't', 'y', (char) Math.abs(46)}), true);

                // The exit task runs when the notice is dismissed, not when it is shown.
                notice.setOnExit(new Callback() {
                    @Override
                    public void perform() {
                        callback.perform();
                    }
                });

                popup = notice;
            } else {
                if(currentSession == null) {
                    return;
                }

                // The timed dialog is given the exit task as its callback, so cleanup follows the
                // dialog rather than happening immediately.
                popup = new TimedDialog(new String(new char[]{(char) Math.abs(89), 'o', (char) (int) Math.abs(117L),
                        (char) Math.abs(32), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0), 'f',
                        (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(116.0), (char) Math.abs(104),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(117.0F), 'l', 't', (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), ' ', 'g', 'a',
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(33L)}), true,
                        new Callback() {
                    @Override
                    public void perform() {
                        callback.perform();
                    }
                });
            }

            popup.show();

        } else {

            // The mission entry is looked up before the remote player is removed. The later
            // findSessionEntry() == null check compares against this value to tell whether the
            // removal ended the entry.
            MultiplayerMission mission = findSessionEntry();

            // The entity found by profile id is cast directly. If an entity with that id is not a
            // MultiplayerRemotePlayer, this throws ClassCastException. A null result means no such
            // entity and leads to the warning branch.
            MultiplayerRemotePlayer remote = (MultiplayerRemotePlayer) mia.findEntity(message.getProfileId());

            if (remote != null) {

                // The remote player is removed before the dialog and log calls. Those calls only
                // use the local reference, not the map.
                removeRemotePlayer(remote);

                new TimedDialog(remote.getDisplayName() + new String(new char[]{' ', (char) (int) Math.abs(108.0), 'e',
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(116.0F)})
                        + (message.getTimedOut()
                        ? new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40.0), 't',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0), 'e', 'd',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't',
                        (char) (int) Math.abs(41.0F)}) : "")
                        + new String(new char[]{(char) (int) Math.abs(33L)}), true).show();

                Log.info(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0),
                        (char) Math.abs(109), 'o', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), ' ',
                        (char) (int) Math.abs(112.0), (char) Math.abs(108), (char) Math.abs(97),
                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L), (char) Math.abs(114),
                        (char) Math.abs(32)}) + remote + new String(new char[]{' ', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0F), (char) Math.abs(111), 'v',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L)}));

                // The removed player is the current session's end target. The session cannot
                // continue, so the local side sends Leave.
                if(getCurrentSession() != null && getCurrentSession().getEndTarget().getProfileId() == message.getProfileId())
                {
                    Log.info(new String(new char[]{'M', (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(115), 'i', (char) (int) Math.abs(111L), 'n', (char) Math.abs(32), 't',
                            (char) Math.abs(97), 'r', (char) (int) Math.abs(103.0), 'e', 't',
                            (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(109L),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
                            'd', (char) Math.abs(32), (char) (int) Math.abs(102L), 'r', 'o', 'm',
                            (char) (int) Math.abs(32.0), 'm', 'u', 'l', (char) (int) Math.abs(116L), 'i',
                            (char) (int) Math.abs(112L), 'l', 'a', 'y', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(97.0F), (char) Math.abs(109), (char) Math.abs(101),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(100.0), 'i', 'n',
                            (char) (int) Math.abs(103L), ' ', 'L', 'e', (char) (int) Math.abs(97L),
                            (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                            (char) Math.abs(109), (char) (int) Math.abs(101.0F), (char) Math.abs(115),
                            (char) (int) Math.abs(115L), 'a', 'g', (char) (int) Math.abs(101.0)}));

                    if (message.getTimedOut()) {
                        // The timeout flag is set on the mission progress before Leave is sent, so
                        // anything handling the leave sees it.
                        getCurrentSession().getMissionProgress().timedOut = true;
                    }

                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
                }
                else
                if(getCurrentSession() == null)
                {
                    // Outside a session, character ids are refreshed only when the local player is
                    // not suspended. The ids come from the removed remote player's characters.
                    if(!player.isSuspended()) {

                        List<BaseCharacter> involved = remote.getCharacters();

                        List<Long> ids = new ArrayList<>();

                        for(BaseCharacter character : involved)
                        {
                            ids.add(character.getId());
                        }

                        MapScreen.getInstance().getPlayer().refreshIds(ids);
                    }

                    // This fires only when an entry existed before the removal and none exists
                    // after it. In other words, removing this player is what ended the entry.
                    if(mission != null && findSessionEntry() == null)
                    {
                        // The result dialog is shown after a delay of 3000 rather than at once.
                        // This lets the leave dialog shown above be seen first.
                        new ScheduledTask(){

                            @Override
                            public void onTick() {
                                // The current dialog state is cleared before the result window is
                                // built, so the two are not drawn together.
                                PrivabexEngineCoreLoader.getInstance().removeDrawable(getDialogState());
                                unregisterListener();

                                LayoutElement.LayoutContainer layout = new HorizontalLayout();

                                layout.add(MapScreen.getImageManager().getImage(new String(new char[]{(char) Math.abs(47), 'g',
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(120L), '/',
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), 'a',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(47.0F),
                                        (char) (int) Math.abs(105.0F), 't', (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(109.0), (char) Math.abs(115), '/',
                                        (char) (int) Math.abs(109L), (char) Math.abs(105), (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(111L), 'n', 's', (char) (int) Math.abs(47L), 'a', 's',
                                        (char) Math.abs(115), 'i', (char) Math.abs(115), (char) Math.abs(116),
                                        (char) (int) Math.abs(95.0F), 's', (char) Math.abs(109), 'a',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0), '.', 'p', 'n',
                                        (char) (int) Math.abs(103L)})));

                                // The 15 by 1 spacer puts horizontal space between the image and
                                // the text.
                                layout.addAll(new LayoutElement.Spacer(15, 1), new TextElement(new String(new char[]{'A', (char) (int) Math.abs(115.0), 's',
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0),
                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'm', 'i',
                                        (char) (int) Math.abs(115.0), 's', (char) (int) Math.abs(105.0F),
                                        (char) Math.abs(111), 'n', ' ', (char) Math.abs(101),
                                        (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(46.0F)})));

                                final FramedWindow success = new TimedDialog(layout, true);
                                success.show();
                            }

                        }.scheduleIn(3000);
                    }
                }

            } else {
                Log.warn(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(109L), 'o', 'v', (char) Math.abs(101), (char) Math.abs(32),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), 'e',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(105.0F),
                        (char) Math.abs(118), (char) Math.abs(101), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(102), 'o', (char) (int) Math.abs(114.0F), ' ',
                        (char) Math.abs(114), (char) (int) Math.abs(101L), (char) Math.abs(109),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
                        (char) Math.abs(97), (char) Math.abs(121), (char) (int) Math.abs(101.0F), 'r', ' ', '('})
                        + message.getProfileId() + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(32.0F),
                        'w', (char) Math.abs(104), (char) Math.abs(105), (char) Math.abs(99),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L), 'w', (char) Math.abs(97),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), 'f', (char) Math.abs(111), 'u',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L)}));
            }
        }
    }

    Set<Long> killedIds = new HashSet<>();
}
