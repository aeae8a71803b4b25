/*
 * Carries the outcome of one mission as a serializable request, on top of the identity and client
 * fields inherited from Request. One constructor records a finished mission's numbers. The other
 * records only a mission id and a reason text. An instance therefore normally fills one of the two
 * groups and leaves the other at its defaults. toString prints fields from both groups, so the
 * unused ones show as null, 0 or false.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class MissionUpdateRequest extends Request implements Serializable {
    /**
     * These are fixed reason texts that can be passed as the errorReason argument of the second
     * constructor. Each is built at class load from single chars. Math.abs widens each char to a
     * non-negative int and returns it unchanged, so casting back gives the same character.
     */
    public static final String ABORTED_NODEALERS = new String(new char[] { (char) Math.abs('N'), (char) Math.abs('o'), (char) Math.abs(' '), (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('a'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('s'), (char) Math.abs(' '), (char) Math.abs('f'), (char) Math.abs('o'), (char) Math.abs('u'), (char) Math.abs('n'), (char) Math.abs('d')});
    public static final String ABORTED_NOROUTE = new String(new char[] { (char) Math.abs('N'), (char) Math.abs('o'), (char) Math.abs(' '), (char) Math.abs('r'), (char) Math.abs('o'), (char) Math.abs('u'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('t'), (char) Math.abs('o'), (char) Math.abs(' '), (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('a'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('f'), (char) Math.abs('o'), (char) Math.abs('u'), (char) Math.abs('n'), (char) Math.abs('d')});
    public static final String ABORTED_TARGETNOTFOUND = new String(new char[] { (char) Math.abs('T'), (char) Math.abs('a'), (char) Math.abs('r'), (char) Math.abs('g'), (char) Math.abs('e'), (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('n'), (char) Math.abs('o'), (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('l'), (char) Math.abs('o'), (char) Math.abs('c'), (char) Math.abs('a'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('d')});
    private static final long serialVersionUID = 1L;

    private long missionId;
    /**
     * This is a boxed Boolean so it can stay null. The error constructor never sets it, so it
     * stays null there rather than becoming false.
     */
    private Boolean success;
    private int jackedCash;
    private int jackedProduct;
    private int workersDefeated;
    private boolean playerDefeated;
    private int respectEarned;
    /**
     * The error constructor and the no-argument constructor both leave this at 0.
     */
    private long murderedWorkerId;
    /**
     * Only the second constructor sets this. The outcome constructor leaves it null.
     */
    private String errorReason;

    /**
     * Every own field stays at its default: missionId 0, success and errorReason null, counts 0
     * and playerDefeated false. The inherited Request fields are filled in afterwards through
     * Request's setters.
     */
    public MissionUpdateRequest() {
        super();
    }

    /**
     * Records a finished mission's results and leaves errorReason null. Values are stored as
     * passed, with no range or sign checks, so a negative jackedCash is kept as is.
     */
    public MissionUpdateRequest(final long missionId, final Boolean success, final int jackedCash, final int jackedProduct, final int workersDefeated, final boolean playerDefeated, final int respectEarned, final long murderedWorkerId) {
        super();
        this.missionId = missionId;
        this.success = success;
        this.jackedCash = jackedCash;
        this.jackedProduct = jackedProduct;
        this.workersDefeated = workersDefeated;
        this.playerDefeated = playerDefeated;
        this.respectEarned = respectEarned;
        this.murderedWorkerId = murderedWorkerId;
    }

    /**
     * Records a mission that ended without results. For example, new MissionUpdateRequest(7,
     * ABORTED_NOROUTE) leaves success null, every count 0, playerDefeated false and
     * murderedWorkerId 0.
     */
    public MissionUpdateRequest(final long missionId, final String errorReason) {
        super();
        this.missionId = missionId;
        this.errorReason = errorReason;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Builds one bracketed line in a fixed order: missionId, success, errorReason, jackedCash,
        // workersDefeated, playerDefeated, murderedWorkerId. jackedProduct and respectEarned are
        // not printed. No inherited Request fields appear, because Request.toString is not called.
        // A null success or errorReason prints as null through string concatenation.
        return new String(new char[] { (char) Math.abs('['), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs('=') }) + this.missionId + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('r'), (char) Math.abs('e'), (char) Math.abs('s'), (char) Math.abs('u'), (char) Math.abs('l'), (char) Math.abs('t'), (char) Math.abs('=') }) + this.success + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('a'), (char) Math.abs('b'), (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('r'), (char) Math.abs('e'), (char) Math.abs('a'), (char) Math.abs('s'), (char) Math.abs('o'), (char) Math.abs('n'), (char) Math.abs('=') }) + this.errorReason + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('j'), (char) Math.abs('a'), (char) Math.abs('c'), (char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('c'), (char) Math.abs('a'), (char) Math.abs('s'), (char) Math.abs('h'), (char) Math.abs('=') }) + this.jackedCash + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('w'), (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('s'), (char) Math.abs(' '), (char) Math.abs('k'), (char) Math.abs('i'), (char) Math.abs('l'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs('=') }) + this.workersDefeated + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('p'), (char) Math.abs('l'), (char) Math.abs('a'), (char) Math.abs('y'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('k'), (char) Math.abs('i'), (char) Math.abs('l'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs('=') }) + this.playerDefeated + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('m'), (char) Math.abs('u'), (char) Math.abs('r'), (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('w'), (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('=') }) + this.murderedWorkerId + new String(new char[] { (char) Math.abs(']') });
    }
}
