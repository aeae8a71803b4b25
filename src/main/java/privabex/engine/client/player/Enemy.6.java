package privabex.engine.client.player;

import java.util.Map;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Scheduler.ScheduledTask;

/**
 * An AI-controlled enemy character.
 */
public abstract class Enemy extends AI implements AI.StateHolder {
    /**
     * Only ever set to true here; once set, this enemy's death adds no cleared spot.
     */
    private boolean alerted;
    private Map<AbstractPlayer, Long> lastSeenTimes;
    private CometMessagePlayer.PlayerInfoProvider cometListener;
    private PlayerGroup behavior;

    static class Chase {
        AbstractPlayer player;
        long dueTime;
        boolean engaged, active;

        private Chase(AbstractPlayer toChase, long dueTime) {
            this.player = toChase;
            this.dueTime = dueTime;
        }
    }

    @Override
    CharacterState createDeathState(AbstractPlayer killer, WeaponType killerWeaponType, int bloodIntensity) {
        // set when a linked remote player is on a mission of their own rather than only assisting
        boolean killerMission;
        // Only checked with a multiplayer session and no local session; otherwise killerMission
        // stays false.
        if (MultiplayerManager.getInstance().getSession() != null && MultiplayerManager.getInstance().getLocalSession() == null) {
            killerMission = false;
            for (MultiplayerRemotePlayer context : getLinkedPlayers()) {
                if (!context.getMission().getType().equals(MissionType.ASSIST)) {
                    killerMission = true;
                    break;
                }
            }
        } else {
            killerMission = false;
        }

        if (getNearbyPlayers() == null) {
            MapScreen.reportError("getFightInjuredBy() is null in die()!");
        }

        boolean hostileNearby = false;
        for (AbstractPlayer player : getNearbyPlayers()) {
            // The loop goes on after reporting; instanceof is false for null, so a null entry
            // never counts as hostile.
            if (player == null) {
                MapScreen.reportError("getFightInjuredBy() contained a null entry in die()!");
            }
            // && binds tighter than ||, so this matches any human player, or a gangster only if it
            // is the leader.
            if (player instanceof HumanPlayer || player instanceof Gangster && ((Gangster) player).isLeaderGangster()) {
                hostileNearby = true;
                break;
            }
        }

        boolean nearAmbush;
        MapRestriction mapRestriction = getMapRestriction();
        if (mapRestriction != null) {
            // Counts as an ambush kill only when remote players are linked and no human or leader
            // gangster was near.
            nearAmbush = !getLinkedPlayers().isEmpty() && !hostileNearby;
        } else {
            nearAmbush = false;
        }

        if (nearAmbush) {
            // not counted once the local player or one of their workers has hurt any enemy of the restriction group
            HumanPlayer human = MapScreen.getInstance().getPlayer();
            for (BaseCharacter tmp : mapRestriction.getEnemies()) {
                Enemy ally = (Enemy) MapScreen.getInstance().getMap().findCharacter(tmp.resolveId(), true);
                if (ally != null) {
                    for (AbstractPlayer ai : ally.getNearbyPlayers()) {
                        if (ai.equals(human) || ai instanceof Gangster && ((Gangster) ai).isTargetingGangster() && ((Gangster) ai).getWorkerPlayer().equals(human)) {
                            nearAmbush = false;
                            break;
                        }
                    }
                } else {
                    MapScreen.reportError("Error looking up other enemy in map restriction group while dying, this = [" + this + "], other enemy DTO = [" + tmp + "]");
                }
            }
        }

        // Leader gangsters and enemies without a home position are never marked alerted here.
        if (!isLeaderGangster() && getAnchorPosition() != null && (killerMission || nearAmbush)) {
            Log.debug("AI enemy killed with help of remote player(s), marking as not permanently dead = [" + this + "]");
            alerted = true;
            if (nearAmbush) {
                // Every enemy of the restriction group, this one included, must be at zero health
                // or below before the lock dialog is shown.
                boolean allDead = true;
                for (privabex.engine.client.domain.entity.Enemy enemy : mapRestriction.getEnemies()) {
                    if (enemy.getHealth() > 0) {
                        allDead = false;
                    }
                }

                if (allDead) {
                    // The dialog appears 3000 ms after death, once the lock image has loaded.
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            MapScreen.getGameEngine().getImageManager().loadImage("/gfx/gfx_unpacked/unpacked-ui/lock_64.png", new ImageManager.ImageListener() {
                                @Override
                                public void onLoaded(PlatformBitmap bmp) {
                                    String dialogue = "Territory cannot be unlocked by assisting players alone.";
                                    new TimedDialog(new HorizontalLayout(new LayoutElement.ImageButton(bmp), new LayoutElement.Spacer(10, -1), new TextElement(dialogue)), true).addToScreen();
                                }
                            });
                        }
                    }.scheduleIn(3000);
                }
            }
        }

        Log.debug("Dead enemy is initial enemy = " + getCharacter().isInitial() + ", has home position = " + (getAnchorPosition() != null));
        // alerted may have just been set above, so a kill assisted by remote players never records
        // a cleared spot, even for an initial enemy with a home position.
        if (getCharacter().isInitial() && getAnchorPosition() != null && !isLeaderGangster() && (behavior == null || behavior.allReady()) && !alerted) {
            addClearedSpot();
        }

        // A leader gangster executed by the human player always dies as if shot by a shotgun,
        // whatever weapon was used.
        if (isLeaderGangster() && killer instanceof HumanPlayer && ((HumanPlayer) killer).isExecuting()) {
            Log.debug("Worker being executed, setting kill weapon to shotgun");
            killerWeaponType = WeaponType.SHOTGUN;
        }
        return super.createDeathState(killer, killerWeaponType, bloodIntensity);
    }

}
