/*
 * Shared base for the request classes. It holds the sender's identity (profile, user, name,
 * Facebook id, IP, user agent), client version and state data, checksum values and several flags.
 * Most of these are filled through setters after construction. Subclasses add their own payload
 * fields, and several override toString to print that payload plus a few inherited getters.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

public class Request implements Serializable {
    /**
     * This is fixed at 1, so Java serialization accepts any stream carrying the same id. Field
     * changes must therefore stay serialization-compatible with whatever reads or writes this
     * class on the other side.
     */
    private static final long serialVersionUID = 1L;

    private long profileId;
    private long userId;
    private String username;
    private String userAgent;
    private String ip;
    private String facebookUserId;
    private long createdTimestamp;
    private boolean mobileApp;
    private boolean fromClient;

    private String clientVersion;
    private String clientFingerprint;
    private String clientVersionInternal;
    /**
     * clientStates and clientStatesShiftCount are written only together, by
     * setClientStatesAndShiftCount, so neither can be updated alone through this class.
     */
    private List<String> clientStates;
    private int clientStatesShiftCount;
    private String checksum;
    private String checksumVersion;
    private String webWorkerAJAXRequestId;

    private boolean multiplayerEnabled;

    /**
     * Both flags are transient, so Java serialization skips them and a deserialized request has
     * them false. They hold a value only in the process that sets them in memory.
     */
    private transient boolean banned;
    private transient boolean shadowBanned;

    private String userpassword;

    /**
     * Leaves every number at 0, every string and the state list null, and every flag false.
     */
    public Request() {

    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getChecksumVersion() {
        return this.checksumVersion;
    }

    public List<String> getClientStates() {
        return this.clientStates;
    }

    public int getClientStatesShiftCount() {
        return this.clientStatesShiftCount;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public long getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    /**
     * This getter is final, like getProfileId and isFromClient, so subclasses cannot change what
     * they return. The toString methods here and in subclasses read these values.
     */
    public final String getFacebookUserId() {
        return this.facebookUserId;
    }

    public final long getProfileId() {
        return this.profileId;
    }

    public long getUserId() {
        return this.userId;
    }

    public String getUsername() {
        return this.username;
    }

    public final boolean isFromClient() {
        return this.fromClient;
    }

    public void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    public void setChecksumVersion(final String checksumVersion) {
        this.checksumVersion = checksumVersion;
    }

    public void setClientFingerprint(final String clientFingerprint) {
        this.clientFingerprint = clientFingerprint;
    }

    /**
     * Stores the given list reference, not a copy, so later changes to the caller's list show up
     * in this request. A null list is accepted as is.
     */
    public void setClientStatesAndShiftCount(final List<String> clientStates, final int shiftCount) {
        this.clientStates = clientStates;
        this.clientStatesShiftCount = shiftCount;
    }

    public void setClientVersion(final String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setClientVersionInternal(final String clientVersionInternal) {
        this.clientVersionInternal = clientVersionInternal;
    }

    public void setCreatedTimestamp(final long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setFacebookUserId(final String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    public void setMobileApp(final boolean mobileApp) {
        this.mobileApp = mobileApp;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Uses getClass().getName(), so a subclass that does not override toString still shows its
        // own class name. Then prints user id and username joined by a slash, then Facebook id, IP
        // and the fromClient flag, with null strings printed as null. Password, checksum and
        // client state fields are left out.
        return new String(new char[] { (char) Math.abs('['), }) + this.getClass().getName() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' ') }) + this.getUserId() + new String(new char[] { (char) Math.abs('/') }) + this.getUsername() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('f'), (char) Math.abs('a'), (char) Math.abs('c'), (char) Math.abs('e'), (char) Math.abs('b'), (char) Math.abs('o'), (char) Math.abs('o'), (char) Math.abs('k'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.facebookUserId + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('p'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.ip + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('f'), (char) Math.abs('r'), (char) Math.abs('o'), (char) Math.abs('m'), (char) Math.abs('c'), (char) Math.abs('l'), (char) Math.abs('i'), (char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs('t'), (char) Math.abs('=') }) + this.isFromClient() + new String(new char[] { (char) Math.abs(']') });
    }

    public void setMultiplayerEnabled(final boolean multiplayerEnabled) {
        this.multiplayerEnabled = multiplayerEnabled;
    }

    public void setProfileId(final long profileId) {
        this.profileId = profileId;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserId(final long id) {
        this.userId = id;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setUserpassword(final String userpassword) {
        this.userpassword = userpassword;
    }

}
