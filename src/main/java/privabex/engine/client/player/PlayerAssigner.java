/*
 * Decides which of a group of players goes after which target, where the targets are the living
 * players found in every player's companion engagements. update gathers those targets and builds a
 * distance-sorted set of reachable player-target pairs. It compares a signature of those pairs and
 * targets with the previous run's, and only on a change calls assignPlayers. assignPlayers
 * rebuilds the player-to-target map and the set of targets nobody was given. getAssignment and
 * isAssigned read those results and share the instance lock with update, so they wait for a run in
 * progress to finish.
 */
package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.util.Log;

public class PlayerAssigner<T extends AbstractPlayer> {
    /**
     * Held as passed to the constructor, not copied; update reads whatever it holds at call time,
     * and getPlayers returns the same collection.
     */
    private Collection<T> players;
    /**
     * Players that can reach at least one target in the last update; these are the players
     * assignPlayers distributes.
     */
    private Set<T> nearby = new HashSet();
    /**
     * Players that have a vehicle and cannot interact with at least one target; a player can be
     * here and in nearby at once.
     */
    private Set<T> blocked = new HashSet();
    /**
     * Maps each assigned player to its target; cleared and refilled on every assignment run.
     */
    private Map<T, T> assignments = new HashMap();
    /**
     * Targets from the last assignment run that no player was given.
     */
    private Set<T> unassigned = new HashSet();
    /**
     * The targets, gathered again at the start of every update even when that update then skips
     * assignment.
     */
    private Set<T> pending = new HashSet();
    /**
     * Reachable player-target pairs, nearest first; assignPlayers removes the prioritized pairs
     * from it.
     */
    private SortedSet<Candidate<T>> candidates = new TreeSet();
    /**
     * Ids of the reachable pairs and of the pending targets from the last assignment run; a match
     * skips reassignment.
     */
    private volatile String lastSignature;
    /**
     * Players given to each target so far in the current run, checked against the per-target cap.
     */
    private Map<T, Integer> assignedCounts = new HashMap();

    /**
     * Pairs players with targets by ascending distance, spreading the players evenly over the targets.
     * Candidates whose player is in playersToReceive are handled first.
     */
    private synchronized void assignPlayers(Collection<T> availablePlayers, Set<T> targetPlayers, SortedSet<Candidate<T>> candidateSet, Set<T> playersToReceive) {
        this.assignments.clear();
        this.unassigned.clear();
        this.assignedCounts.clear();
        // Cap per target is the even share rounded up; the float division keeps the fraction for
        // ceil, so 7 players over 3 targets give ceil(2.33) = 3.
        int maxPerTarget = (int) Math.ceil((float) availablePlayers.size() / targetPlayers.size());
        // Number of targets allowed to reach the full cap: the remainder, or every target when the
        // division is even. For 7 and 3 this is 7 - 2*3 = 1, so one target takes 3 and the others
        // 2, adding up to 7; for 6 and 3 all three may take 2. An empty targetPlayers makes the
        // int modulo throw ArithmeticException, and update never passes one.
        int targetsWithMaxPlayers = availablePlayers.size() % targetPlayers.size() == 0 ? targetPlayers.size() : (int) (availablePlayers.size() - (Math.floor((float) availablePlayers.size() / targetPlayers.size()) * targetPlayers.size()));
        List<Candidate<T>> prioritizedCandidates = new ArrayList<>();
        // Moves candidates of the players in playersToReceive to the front, keeping their distance
        // order; iter.remove() takes them out of candidateSet itself, which is the candidates
        // field when update calls this.
        if (!playersToReceive.isEmpty()) {
            Iterator<Candidate<T>> iter = candidateSet.iterator();
            while (iter.hasNext()) {
                Candidate<T> candidate = iter.next();
                if (playersToReceive.contains(candidate.player)) {
                    prioritizedCandidates.add(candidate);
                    iter.remove();
                }
            }
        }
        // The remaining candidates follow, still nearest first, so each player's first usable pair
        // is its closest target that has room.
        prioritizedCandidates.addAll(candidateSet);
        int maxedTargets = 0;
        // Greedy pass: a player is placed at most once, on the first candidate whose target is
        // under its current cap, and its later candidates are ignored.
        for (Candidate<T> candidate : prioritizedCandidates) {
            if (!this.assignments.containsKey(candidate.player)) {
                Integer assignedCount = this.assignedCounts.get(candidate.target);
                if (assignedCount == null) {
                    assignedCount = 0;
                }
                // Once targetsWithMaxPlayers targets are full, every other target is held one
                // below maxPerTarget. With 7 players and 3 targets, the first target to hold 3
                // uses up the quota of 1, and the others then stop at 2.
                boolean maxAssignedReached = maxedTargets >= targetsWithMaxPlayers;
                if (assignedCount.intValue() < maxPerTarget - (maxAssignedReached ? 1 : 0)) {
                    this.assignments.put(candidate.player, candidate.target);
                    this.assignedCounts.put(candidate.target, Integer.valueOf(assignedCount.intValue() + 1));
                    // A target is counted once, at the moment it reaches the full cap.
                    if (assignedCount.intValue() + 1 == maxPerTarget) {
                        maxedTargets++;
                    }
                }
            }
        }
        // Players whose reachable targets were all at their cap when their turn came stay without
        // a target; the warning logs the assigned and available counts, the target count, both
        // caps and the playersToReceive count.
        if (this.assignments.size() != availablePlayers.size() && !targetPlayers.isEmpty()) {
            Log.warn(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(117L), 'm',
                    (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), 'o',
                    (char) (int) Math.abs(102.0), (char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(97),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(114.0F), 'e', (char) Math.abs(100),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(109L), 'b',
                    'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(115L), (char) Math.abs(32),
                    (char) (int) Math.abs(40L)}) + this.assignments.size() + new String(new char[]{')', (char) (int) Math.abs(32.0F),
                    'd', (char) (int) Math.abs(111L), 'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(110.0), (char) Math.abs(111), (char) Math.abs(116), ' ',
                    (char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(116.0F), 'c',
                    (char) (int) Math.abs(104.0F), (char) Math.abs(32), (char) (int) Math.abs(110L), 'u',
                    (char) Math.abs(109), 'b', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(32.0), 't',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), 'a', 'l', ' ',
                    (char) (int) Math.abs(109L), 'e', 'm', (char) (int) Math.abs(98.0F), (char) Math.abs(101), 'r',
                    (char) Math.abs(115), ' ', '('}) + availablePlayers.size() + new String(new char[]{')',
                    (char) Math.abs(44), (char) (int) Math.abs(32.0), 'f', (char) Math.abs(105), 'g', 'h', 't',
                    (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0)})
                    + targetPlayers.size() + new String(new char[]{(char) (int) Math.abs(32.0), 'o', (char) Math.abs(112),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(101.0F),
                    (char) Math.abs(110), (char) (int) Math.abs(116.0), 's', ',', ' ', (char) Math.abs(109),
                    (char) (int) Math.abs(97.0), 'x', (char) Math.abs(32), (char) Math.abs(99),
                    (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(105.0F), (char) Math.abs(109), 's', ' ',
                    (char) Math.abs(112), 'e', (char) (int) Math.abs(114L), ' ', 'o', (char) (int) Math.abs(112.0F),
                    'p', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(101), 'n',
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), (char) Math.abs(61),
                    (char) (int) Math.abs(32L)}) + maxPerTarget + new String(new char[]{(char) (int) Math.abs(44.0F),
                    (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(119.0F), 'e', (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(112.0), (char) Math.abs(112),
                    (char) Math.abs(111), 'n', (char) Math.abs(101), (char) (int) Math.abs(110.0F), 't',
                    (char) (int) Math.abs(115L), (char) Math.abs(32), (char) (int) Math.abs(119.0),
                    (char) (int) Math.abs(105.0), (char) Math.abs(116), 'h', (char) (int) Math.abs(32.0), 'm',
                    (char) Math.abs(97), (char) (int) Math.abs(120.0), (char) (int) Math.abs(32L), 'c',
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0),
                    (char) Math.abs(109), (char) (int) Math.abs(32.0F), (char) Math.abs(61),
                    (char) (int) Math.abs(32.0)}) + targetsWithMaxPlayers + new String(new char[]{',', ' ', (char) (int) Math.abs(109L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(109L), (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(101.0), (char) Math.abs(114), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) Math.abs(104),
                    (char) (int) Math.abs(105L), 'c', (char) Math.abs(108), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32L)}) + playersToReceive.size()
                    + new String(new char[0]));
        }
        // After this loop each target of the run is either a value in assignments or in
        // unassigned.
        for (T target : targetPlayers) {
            if (!this.assignments.containsValue(target)) {
                this.unassigned.add(target);
            }
        }
    }

    public PlayerAssigner(Collection<T> players) {
        this.players = players;
    }

    /**
     * Looks the argument up as a key of assignments, so it returns the target given to that
     * player, or null when the last run gave it none.
     */
    public synchronized AbstractPlayer getAssignment(AbstractPlayer target) {
        return this.assignments.get(target);
    }

    /**
     * Not synchronized; reports the target count from the latest update, which is set even when
     * that update skipped assignment.
     */
    public int getPendingCount() {
        return this.pending.size();
    }

    public Collection<T> getPlayers() {
        return this.players;
    }

    /**
     * unassigned and the values of assignments together hold all targets of the last assignment
     * run, so this is true exactly when the argument was one of them, whether or not a player was
     * given to it.
     */
    public synchronized boolean isAssigned(AbstractPlayer player) {
        if (this.unassigned.contains(player)) {
            return true;
        }
        for (T assignee : this.assignments.values()) {
            if (assignee.equals(player)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void update() {
        this.pending.clear();
        for (T player : this.players) {
            // Each player's companion list is read while holding that player's companionsLock, so
            // code changing it under the same lock waits until the read ends.
            synchronized (player.companionsLock) {
                for (AbstractPlayer.Engagement companion : player.getCompanions()) {
                    if (!companion.getPlayer().isDead()) {
                        ((Set) this.pending).add(companion.getPlayer());
                    }
                }
            }
        }
        // Returning here leaves the previous assignments, unassigned targets and signature in
        // effect.
        if (this.pending.isEmpty()) {
            return;
        }
        this.nearby.clear();
        this.candidates.clear();
        this.blocked.clear();
        for (T target : this.pending) {
            for (T player : this.players) {
                // A player without a vehicle can go after any target, one with a vehicle only
                // after targets it can interact with.
                if (player.getVehicle() == null || player.canInteractWith2(target)) {
                    int distance = GeometryUtil.distance(player.getX(), player.getY(), target.getX(), target.getY());
                    this.candidates.add(new Candidate<>(player, target, distance));
                    this.nearby.add(player);
                } else {
                    this.blocked.add(player);
                }
            }
        }
        // The ids of the reachable player-target pairs and of the targets, sorted: moving players
        // do not trigger reassignment, but a change in who can reach whom or in the targets does.
        SortedSet<String> nearbyHash = new TreeSet<String>();
        SortedSet<Long> pendingHash = new TreeSet<Long>();
        // Players 1 and 2 reaching target 9 give the entries 1>9 and 2>9; the sorted sets make the
        // text independent of iteration order.
        for (Candidate<T> candidate : this.candidates) {
            nearbyHash.add(candidate.player.getEntityId() + ">" + candidate.target.getEntityId());
        }
        for (T player : this.pending) {
            pendingHash.add(player.getEntityId());
        }
        // Reassignment is skipped while the same players and targets are involved
        String signature = nearbyHash + new String(new char[]{(char) (int) Math.abs(95L)}) + pendingHash;
        // A match keeps the earlier run's assignments, though nearby, blocked and candidates have
        // already been rebuilt.
        if (signature.equals(this.lastSignature)) {
            return;
        }
        // Debug line with the player count, the nearby count, the target count and the targets
        // themselves.
        Log.debug(new String(new char[]{'U', (char) Math.abs(112), 'd', (char) Math.abs(97), 't', 'i', 'n',
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 'g', (char) (int) Math.abs(114.0F),
                (char) Math.abs(111), 'u', (char) Math.abs(112), ' ', (char) (int) Math.abs(102L), 'i', 'g',
                (char) (int) Math.abs(104L), 't', ',', (char) Math.abs(32), 'm', (char) (int) Math.abs(101.0F),
                (char) Math.abs(109), 'b', 'e', (char) (int) Math.abs(114.0F), 's', ' ', '(',
                (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) Math.abs(116), (char) Math.abs(97),
                (char) Math.abs(108), '/', (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F),
                (char) Math.abs(105), 'r', 'e', (char) (int) Math.abs(100L), ')', ' ', '=',
                (char) (int) Math.abs(32.0F)}) + this.players.size() + new String(new char[]{(char) (int) Math.abs(47.0F)})
                + this.nearby.size() + new String(new char[]{',', ' ', (char) (int) Math.abs(111L), (char) (int) Math.abs(112.0),
                'p', (char) Math.abs(111), (char) (int) Math.abs(110.0), 'e', 'n', 't', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(32.0F), '=', (char) (int) Math.abs(32.0)}) + this.pending.size()
                + new String(new char[]{(char) (int) Math.abs(44L), (char) Math.abs(32), (char) Math.abs(91)}) + this.pending
                + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        // Stored before assigning, so the next update with the same pairs and targets skips the
        // run.
        this.lastSignature = signature;
        // The blocked players go in as playersToReceive, so their candidates are placed ahead of
        // the others.
        assignPlayers(this.nearby, this.pending, this.candidates, this.blocked);
    }

    /**
     * One player-target pair with the distance between them; its ordering sets the order in which
     * assignPlayers considers pairs.
     */
    private static class Candidate<T extends AbstractPlayer> implements Comparable<Candidate<T>> {
        private T player;
        private T target;
        private int distance;

        public Candidate(T player, T target, int distance) {
            this.player = player;
            this.target = target;
            this.distance = distance;
        }

        @Override
        public int compareTo(Candidate<T> other) {
            // Ties fall back to the player's hash code, then the target's; the TreeSet drops a
            // candidate that compares equal.
            int diff = Integer.compare(this.distance, other.distance);
            if (diff == 0) {
                diff = Integer.compare(this.player.hashCode(), other.player.hashCode());
            }
            if (diff == 0) {
                diff = Integer.compare(this.target.hashCode(), other.target.hashCode());
            }
            return diff;
        }
    }
}
