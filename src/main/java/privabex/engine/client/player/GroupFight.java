/*
 * Divides the living enemies of a group of players among the group's members so that each member
 * gets one target and opponents are shared as evenly as the counts allow. refreshFight gathers
 * opponents from every member's fights and builds a distance-ordered set of member–opponent
 * pairings, skipping members in a vehicle who cannot reach an opponent. It then condenses the
 * reachable pairs and opponent ids into a signature. Only when that signature changes does it call
 * assignPairings, which rebuilds the targets map and the unmatched set that getTarget and
 * isEngaged read. Every method that touches targets or unmatched holds the instance lock.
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
import privabex.engine.client.util.Logger2;

public class GroupFight<T extends AbstractPlayer> {

    /**
     * Signature of the last assignment; it is null until the first one, so the first refresh with
     * opponents always assigns.
     */
    private volatile String signature;
    private Set<T> pairedMembers = new HashSet<T>();
    /**
     * Vehicle members out of window attack range of at least one opponent; such a member can still
     * be in pairedMembers through another opponent.
     */
    private Set<T> outOfRange = new HashSet<T>();
    /**
     * Maps each member to its assigned opponent; assignPairings rebuilds it as a whole.
     */
    private Map<T, T> targets = new HashMap<T, T>();
    private Set<T> unmatched = new HashSet<T>();
    private Set<T> opponents = new HashSet<T>();
    /**
     * Ordered by distance, closest first. Ties fall back to the member and target ids.
     */
    private SortedSet<Pairing<T>> sortedPairings = new TreeSet<Pairing<T>>();
    private Collection<T> members;
    /**
     * Number of members assigned to each opponent during one assignPairings run.
     */
    private Map<T, Integer> claimCounts = new HashMap<T, Integer>();

    public GroupFight(Collection<T> members) {
        this.members = members;
    }

    /**
     * Returns null for a player with no assigned target, including one that was not paired in the
     * last assignment.
     */
    public synchronized AbstractPlayer getTarget(AbstractPlayer member) {
        return targets.get(member);
    }

    public int getOpponentCount() {
        return opponents.size();
    }
    
    public Collection<T> getMembers() {
        return members;
    }

    private static class Pairing<T extends AbstractPlayer> implements Comparable<Pairing<T>> {

        private T member;
        private T target;
        private int distance;

        public Pairing(T member, T target, int distance) {
            this.member = member;
            this.target = target;
            this.distance = distance;
        }

        @Override
        public int compareTo(Pairing<T> o) {
            // Only equal distance plus equal member and target ids give 0, and the TreeSet then
            // keeps just the first of the two pairings.
            int compare = Integer.compare(this.distance, o.distance);
            if (compare == 0) {
                // arbitrary but consistent pair ordering
                compare = Long.compare(member.getEntityId(), o.member.getEntityId());
            }
            if (compare == 0) {
                compare = Long.compare(target.getEntityId(), o.target.getEntityId());
            }
            return compare;
        }
    }

    private void assignPairings(Collection<T> pairedMembers, Set<T> opponents, SortedSet<Pairing<T>> sortedPairings, Set<T> outOfRange) {
        synchronized (this) {
            targets.clear();
            unmatched.clear();
            claimCounts.clear();

            // max number of members that may claim the same opponent
            int maxOpponentClaim = (int) Math.ceil(((float) pairedMembers.size()) / opponents.size());
            // number of opponents allowed to reach the max claim
            int numUpgraded = pairedMembers.size() % opponents.size() == 0 ?
                opponents.size() : (int) (pairedMembers.size() - Math.floor((float)pairedMembers.size()/opponents.size()) * opponents.size());

            // Example: 5 paired members and 2 opponents give maxOpponentClaim ceil(2.5) = 3 and
            // numUpgraded 5 - 2*2 = 1, so one opponent may take 3 members and the other 2. With 4
            // members and 2 opponents, both values are 2. The caller returns early when there are
            // no opponents, so these divisions never see zero.
            List<Pairing<T>> pairings = new ArrayList<Pairing<T>>();
            if (!outOfRange.isEmpty()) {
                // pairings of members in vehicles get picked first
                for (Iterator<Pairing<T>> itr = sortedPairings.iterator(); itr.hasNext(); ) {
                    Pairing<T> cur = itr.next();
                    if (outOfRange.contains(cur.member)) {
                        pairings.add(cur);
                        // The passed set is the sortedPairings field, so removing from it makes
                        // the addAll below append only other members' pairings, and no pairing is
                        // listed twice; the vehicle members' pairings keep their closest-first
                        // order.
                        itr.remove();
                    }
                }
                pairings.addAll(sortedPairings);
            }
            else {
                // otherwise just use all available pairings
                pairings.addAll(sortedPairings);
            }


            int maxedOpponents = 0;
            for (Pairing<T> p : pairings) {
                // Greedy, closest first: each member keeps the first pairing that fits, and its
                // later, farther pairings are skipped.
                if (this.targets.containsKey(p.member)) {
                    continue;
                }
                // number of times target is already claimed
                Integer claims = claimCounts.get(p.target);
                Integer numClaims = claims == null ? 0 : claims.intValue();
                // once enough opponents hold the max claim, the rest may only get one less
                boolean preventUpgrading = maxedOpponents >= numUpgraded;
                // Trace for 5 members and 2 opponents: both may reach 3 claims until one does;
                // then maxedOpponents = 1 reaches numUpgraded and the limit for every opponent
                // drops to 2.
                if (numClaims < (maxOpponentClaim - (preventUpgrading?1:0))) {
                    this.targets.put(p.member, p.target);
                    Integer newClaim = numClaims + 1;
                    claimCounts.put(p.target, newClaim);
                    if (newClaim == maxOpponentClaim) {
                        maxedOpponents++;
                    }
                }
            }

            // Reached when some paired member found only opponents that were already at their
            // limit.
            if (this.targets.size() != pairedMembers.size() && !opponents.isEmpty()) {
                Logger2.warn("Number of paired members (" + this.targets.size() +
                    ") does not match number of total members (" + pairedMembers.size() +
                    "), fighting " + opponents.size()+" opponents, max claims per opponent = "+maxOpponentClaim+
                    ", allowed opponents with max claim = "+numUpgraded+", members in vehicle = "+outOfRange.size());
            }
            for (T o : opponents) {
                // Example: 1 member against 3 opponents gives a limit of 1, so the two opponents
                // it does not take end up here.
                if (!this.targets.containsValue(o)) {
                    unmatched.add(o);
                }
            }
        }
    }

    /**
     * Checks the player as an opponent: true when it is unmatched or is some member's assigned
     * target, so a player that is only a key in targets gives false.
     */
    public synchronized boolean isEngaged(AbstractPlayer member) {
        if (unmatched.contains(member)) {
            return true;
        }
        for (T t : targets.values()) {
            if (t.equals(member)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void refreshFight() {
        opponents.clear();
        for (T mem : members) {
            // Each member's fight list is read under its lockFights monitor so that it does not
            // change while it is being iterated.
            synchronized (mem.lockFights) {
                for (AbstractPlayer.Fight f : mem.getFights()) {
                    // Dead enemies are skipped, and an enemy fought by several members is kept
                    // only once by the set.
                    if (f.getEnemy().isDead()) {
                        continue;
                    }
                    opponents.add((T) f.getEnemy());
                }
            }
        }
        // With no living opponents the method stops before any division by the opponent count, and
        // the targets, the unmatched set and the signature from the last assignment stay as they
        // were.
        if (opponents.isEmpty()) {
            return;
        }

        pairedMembers.clear();
        sortedPairings.clear();
        outOfRange.clear();
        for (T o : opponents) {
            for (T m : members) {
                // A vehicle member out of window attack range of this opponent gets no pairing
                // with it and is marked out of range, so its other pairings are assigned first.
                if (m.getVehicle() != null && !m.isInVehicleWindowAttackRange(o)) {
                    outOfRange.add(m);
                    continue;
                }
                int dist = GeometryUtil.getDistance(m.getX(), m.getY(), o.getX(), o.getY());
                sortedPairings.add(new Pairing(m, o, dist));
                pairedMembers.add(m);
            }
        }

        // signature built from the ids of reachable pairs and opponents; pairings are only reassigned when it changes
        SortedSet<String> pairKeys = new TreeSet<String>();
        SortedSet<String> opponentKeys = new TreeSet<String>();
        for (Pairing<T> p : sortedPairings) {
            // Keys are the member id, then '>', then the target id; the TreeSets sort them as
            // strings, so the signature does not depend on set iteration order.
            pairKeys.add(p.member.getEntityId() + ">" + p.target.getEntityId());
        }
        for (T o : opponents) {
            opponentKeys.add(String.valueOf(o.getEntityId()));
        }

        // Distance changes alone never reassign targets; only a change in these pairs or opponents does.
        String newSignature = pairKeys + "_" + opponentKeys;
        if (newSignature.equals(signature)) {
            return;
        }
        Logger2.debug("Updating group fight, members (total/paired) = " + members.size() + "/" + pairedMembers.size() + ", opponents = " + opponents.size() + ", [" + opponents + "]");
        // Stored before assigning, so the next refresh with the same pairs and opponents is
        // skipped.
        signature = newSignature;
        assignPairings(pairedMembers, opponents, sortedPairings, outOfRange);
    }
}
