package privabex.engine.client;

import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Log;

public class MapScreen implements InGameMenuDialog.RefreshTimeSource {

    MapInstanceAbstract map;

    private long elapsedTime;

    private long lastTime;

    private boolean dirty;

    /**
     * Takes a player off the map and undoes all its links: map list, party, motion, position
     * tracker, spawner, enemy gang and map restrictions. It finishes by notifying the core loader.
     * Only AI and RemotePlayerAbstract instances are accepted.
     */
    public void removePlayerFromMap(final AbstractPlayer player) {
        // The core state check runs before anything else, so a failed check leaves the map and the
        // player unchanged.
        PrivabexEngineCoreLoader.getInstance().checkState();
        // AI is tested before RemotePlayerAbstract, so a player that is both goes through the AI
        // branch.
        if (player instanceof AI) {
            // A false result is only logged. The rest of the teardown still runs, so a player
            // missing from the AI list is still detached from everything else.
            if (!this.map.removeAI((AI) player)) {
                Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'h', (char) (int) Math.abs(97L), 'r',
                        (char) Math.abs(97), (char) (int) Math.abs(99.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(39L)})
                        + player
                        + new String(new char[]{(char) Math.abs(39), ' ', 'n', (char) (int) Math.abs(111.0F), 't',
                        (char) Math.abs(32), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(109), 'o', 'v',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                        (char) Math.abs(102), 'r', (char) (int) Math.abs(111.0), (char) Math.abs(109),
                        (char) (int) Math.abs(32.0), 'e', (char) (int) Math.abs(105.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(104L), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(65), 'I', (char) (int) Math.abs(115.0F), ' ',
                        (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(99), (char) Math.abs(104), 'a', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(108), 'i', (char) (int) Math.abs(115.0F), 't'}));
            }
        } else if (player instanceof RemotePlayerAbstract) {
            // Remote players are removed by unique id rather than by reference. A null result is
            // logged and teardown continues, as in the AI branch.
            if (this.map.removeRemotePlayer(player.getUniqueId()) == null) {
                Log.warn(new String(new char[]{'C', (char) Math.abs(104), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0), 't',
                        (char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(39.0F)})
                        + player
                        + new String(new char[]{(char) (int) Math.abs(39.0F), (char) Math.abs(32), 'n', 'o',
                        (char) Math.abs(116), ' ', 'r', (char) Math.abs(101), (char) Math.abs(109), 'o',
                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0F), 'o', 'm',
                        (char) (int) Math.abs(32.0), 'e', (char) (int) Math.abs(105L), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(104.0), 'e', 'r', ' ', (char) (int) Math.abs(65.0F), (char) Math.abs(73),
                        (char) (int) Math.abs(115.0F), (char) Math.abs(32), 'o', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0), (char) Math.abs(109),
                        (char) (int) Math.abs(111.0), 't', (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'c', 'h',
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(116.0), (char) Math.abs(101), 'r', (char) (int) Math.abs(115.0), ' ', 'l',
                        (char) Math.abs(105), 's', 't'}));
            }
        } else {
            // Any other player type is rejected here. At this point nothing on the map or the
            // player has been changed yet.
            throw new IllegalArgumentException();
        }
        if (player.getParty() != null) {
            // isDebugEnabled is tested first, so the bounds and visibility calls are skipped when
            // debug logging is off.
            if (Log.isDebugEnabled()
                    && this.isRectangleVisible(player.getBounds())) {
                Log.debug(new String(new char[]{'R', 'e', (char) Math.abs(109), (char) (int) Math.abs(111.0F), 'v', 'i',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(65L), 'I', (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
                        (char) Math.abs(114), 'o', (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(118.0F),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(104L), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(99L), 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(105L), ' ',
                        (char) (int) Math.abs(61.0F), (char) Math.abs(32), (char) (int) Math.abs(91.0F)})
                        + player
                        + new String(new char[]{(char) Math.abs(93)}));
            }
            // A leader is only unset and is not passed to remove(). Other players are removed only
            // if the party contains them, so a player the party doesn't hold is left alone.
            if (player.equals(player.getParty().getLeader())) {
                player.getParty().setLeader(null);
            } else if (player.getParty().contains(player)) {
                player.getParty().remove(player);
            }
        }
        // Velocity, target and motion are cleared before the position tracker is updated, so the
        // tracker is handed an already stopped player.
        player.setVelocityX(0);
        player.setVelocityY(0);
        player.setTarget(null);
        player.stop();
        this.map.getEngine().getPositionTracker().update(player, 0, 0);
        // A spawned AI is released back to its spawner. One with no spawner is skipped.
        if (player instanceof AI.Spawned) {
            final AI.Spawned spawned = (AI.Spawned) player;
            if (spawned.getSpawner() != null) {
                spawned.getSpawner().release(player);
            }
        }
        // Enemy gang cleanup applies only to gangsters that are still in a gang.
        if (player instanceof Gangster) {
            final Gangster gangster = (Gangster) player;
            if (gangster.getEnemyGang() != null) {
                // The gang is held in a local before leaveEnemyGang(), because the checks below
                // still need it after the player has left.
                final EnemyGangInstance enemyGangInstance = gangster.getEnemyGang();
                gangster.leaveEnemyGang();
                // This flag is used only in the diagnostic messages below and does not change the
                // control flow.
                final boolean mapContainsGang = this.map.containsGang(enemyGangInstance);
                // Members are read after the player has left, so the count excludes the departing
                // player.
                final Gangster[] members = enemyGangInstance.getMembers(false);
                // A gang left with no members is reported as an error through handleException. It
                // is then removed from the map anyway, so the map does not keep the empty gang.
                if (members.length == 0) {
                    PrivabexEngineCoreLoader.handleException(new IllegalStateException(new String(new char[]{'E', (char) (int) Math.abs(110.0),
                            (char) Math.abs(101), 'm', (char) (int) Math.abs(121.0F), ' ', (char) Math.abs(105),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), (char) Math.abs(98), 'e',
                            (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'r',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'o', 'v',
                            (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(44.0), ' ', 'a',
                            (char) Math.abs(110), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(104.0), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                            (char) Math.abs(103), 'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(32.0F), 'h', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(32.0F), 'b', (char) Math.abs(101), (char) Math.abs(108),
                            (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) Math.abs(103),
                            (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) Math.abs(116), 'o',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                            (char) Math.abs(32), 'e', 'm', (char) (int) Math.abs(112L), 't', (char) Math.abs(121),
                            (char) Math.abs(32), (char) (int) Math.abs(40.0), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(104L), 'o', (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(108L), 'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(104L),
                            'a', (char) (int) Math.abs(118L), 'e', ' ', (char) Math.abs(98), 'e',
                            (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(32L), 'r', 'e', 'm',
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(118.0), (char) Math.abs(101),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(32.0F), 'k', (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(108),
                            (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(41.0),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0),
                            (char) Math.abs(97), (char) (int) Math.abs(112L), (char) Math.abs(72),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F), (char) Math.abs(71),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                            '='}) + mapContainsGang + new String(new char[]{(char) (int) Math.abs(44.0),
                            (char) (int) Math.abs(32.0), (char) Math.abs(103), 'a', 'n', (char) (int) Math.abs(103L),
                            (char) Math.abs(32), (char) Math.abs(61), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(91.0)}) + enemyGangInstance + new String(new char[]{(char) (int) Math.abs(93L),
                            (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(103.0F),
                            (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                            (char) Math.abs(98), (char) (int) Math.abs(111.0), 's', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32L), '['})
                            + enemyGangInstance.getLeader() + new String(new char[]{(char) (int) Math.abs(93.0),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
                            (char) Math.abs(101), (char) Math.abs(97), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(65.0F), (char) Math.abs(73),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), ' ', (char) Math.abs(91)})
                            + player + new String(new char[]{(char) (int) Math.abs(93.0F)})));
                    this.map.removeGang(enemyGangInstance);
                } else {
                    // The gang still has members. It is reported and removed only if its leader is
                    // the departing player. When a non-leader leaves, the gang stays on the map
                    // unchanged.
                    if (enemyGangInstance.getLeader().equals(player)) {
                        PrivabexEngineCoreLoader.handleException(new IllegalStateException(new String(new char[]{(char) (int) Math.abs(69.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), (char) Math.abs(105),
                                (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(98L),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(105L), 'n', (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) Math.abs(114), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118L),
                                (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(44.0F), ' ',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), (char) Math.abs(100),
                                (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(115L), ' ',
                                (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(102.0), (char) Math.abs(32), 't', 'h', (char) (int) Math.abs(101.0),
                                ' ', (char) (int) Math.abs(103.0), 'a', (char) (int) Math.abs(110.0F), 'g',
                                (char) Math.abs(32), (char) Math.abs(104), 'e', ' ', (char) (int) Math.abs(98.0F),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(115.0F), ' ',
                                't', 'o', (char) (int) Math.abs(32.0F), '(', (char) Math.abs(115), 'h',
                                (char) Math.abs(111), (char) (int) Math.abs(117L), (char) (int) Math.abs(108L), 'd', ' ',
                                'h', (char) (int) Math.abs(97.0F), 'v', 'e', (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(101.0F), 'n', ' ', 'r',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0),
                                (char) Math.abs(118), (char) (int) Math.abs(101.0F), 'd', ' ', (char) (int) Math.abs(98.0),
                                (char) Math.abs(121), ' ', (char) (int) Math.abs(101.0), 'v', (char) (int) Math.abs(101.0F),
                                'n', (char) Math.abs(116), (char) (int) Math.abs(32.0F), 'h', 'a',
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) Math.abs(32), 'o',
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), 'o',
                                's', (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) (int) Math.abs(107.0F), 'i',
                                (char) (int) Math.abs(108.0F), 'l', 'e', (char) (int) Math.abs(100.0), ')', ',', ' ',
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F), 'p',
                                (char) (int) Math.abs(72.0), (char) (int) Math.abs(97L), (char) Math.abs(115),
                                (char) (int) Math.abs(71.0), 'a', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(103.0F), (char) Math.abs(61)}) + mapContainsGang
                                + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L), (char) Math.abs(110),
                                (char) Math.abs(103), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), ' ',
                                (char) Math.abs(91)}) + enemyGangInstance + new String(new char[]{(char) (int) Math.abs(93L),
                                (char) (int) Math.abs(44.0F), ' ', 'm', 'e', (char) (int) Math.abs(109.0),
                                (char) Math.abs(98), 'e', 'r', (char) (int) Math.abs(115.0F), ' ', (char) Math.abs(61),
                                (char) Math.abs(32)}) + members.length + new String(new char[]{(char) Math.abs(44),
                                (char) (int) Math.abs(32.0), (char) Math.abs(103), (char) Math.abs(97),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                                'b', 'o', (char) Math.abs(115), (char) Math.abs(115), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(61L), (char) Math.abs(32), (char) (int) Math.abs(91L)}) + enemyGangInstance.getLeader()
                                + new String(new char[]{']', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'd',
                                (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(65.0), (char) (int) Math.abs(73L), ' ',
                                '=', (char) Math.abs(32), (char) Math.abs(91)}) + player
                                + new String(new char[]{(char) (int) Math.abs(93L)})));
                        this.map.removeGang(enemyGangInstance);
                    }
                }
            }
        }
        // Restrictions with a null character list are skipped. So are those listing at most one
        // character, so a restriction that names only this player keeps it and its list never
        // becomes empty here.
        for (final MapRestriction area : this.map.getRestrictions()) {
            if (area.getCharacters() != null && area.getCharacters().size() > 1
                    && area.getCharacters().contains(player.getCharacterId())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e', (char) (int) Math.abs(109L), 'o', 'v', 'i',
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(100L),
                        (char) Math.abs(101), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(32.0), 'c', (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L),
                        (char) Math.abs(114), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), 't',
                        (char) Math.abs(101), (char) (int) Math.abs(114.0F), ' ', 'f', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(111.0), 'm', ' ', 'm', (char) (int) Math.abs(97.0), 'p', ' ',
                        (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(115.0), 't',
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) Math.abs(99), 't',
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), ' ',
                        (char) Math.abs(91)})
                        + area
                        + new String(new char[]{']', ',', ' ',
                        (char) (int) Math.abs(99.0F), (char) Math.abs(104), 'a', (char) Math.abs(114),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0), 'e',
                        'r', (char) Math.abs(32), (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(91.0)}) + player
                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
                // This removes from the restriction's own character list, not from the collection
                // being iterated by the loop.
                area.getCharacters().remove(player.getCharacterId());
            }
        }
        // The loader is notified last, after every map-side link has been undone.
        PrivabexEngineCoreLoader.getInstance().onPlayerRemoved(player);
    }

    /**
     * Supplies the in-game menu dialog with the value held in lastTime. Nothing in this file
     * assigns lastTime, so it reads whatever value the field currently holds.
     */
    @Override
    public long getLastRefreshTime() {
        return this.lastTime;
    }
}
