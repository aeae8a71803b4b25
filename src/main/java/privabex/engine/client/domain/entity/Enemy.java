/*
 * Enemy models a hostile map character, adding to the state inherited from BaseCharacter a home
 * position and how long it is held, an idle facing, an accuracy percentage, a group label, and
 * links to a gang, a story role and a worker status. The full constructor passes id, position,
 * weapon, facing, cash and product to the parent. It then sets sprite name and health through
 * inherited setters and fills the enemy-only fields directly. Jackson identity info lets a
 * serialized graph refer to one enemy several times, as when a gang's boss is also one of the
 * enemies.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;

/**
 * IntSequenceGenerator gives each instance a sequential integer id within one serialization, so
 * later references to the same enemy are written as that id instead of a full copy.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Enemy extends BaseCharacter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves every enemy-only field at its Java default: zero accuracy, zero held seconds, null
     * gang, home, group and worker data, and false flags.
     */
    public Enemy() {
        super();
    }

    /**
     * Accuracy is stored directly here, so the 0 to 100 check in setAccuracyPercent is not applied
     * to constructor arguments.
     */
    @SuppressWarnings("deprecation")
    public Enemy(long id, String spriteName, Position position, Position positionHome,
            WeaponType weaponType, int accuracyPercent, Orientation orientation, Orientation idleOrientation,
            String group, int health, int cash, int product) {
        // The parent receives cash and product but not health or sprite name, which are set by the
        // two calls that follow.
        super(id, position, weaponType, orientation, cash, product);
        this.setSpriteName(spriteName);
        this.setHealth(health);
        this.positionHome = positionHome;
        this.accuracyPercent = accuracyPercent;
        this.idleOrientation = idleOrientation;
        this.group = group;
    }

    /**
     * Kept between 0 and 100 when written through setAccuracyPercent.
     */
    private int accuracyPercent;
    private EnemyGang gang;
    private boolean gangBigDealer;
    private String group;
    private Orientation idleOrientation;
    private boolean initial;
    /**
     * True once the player has learnt about this gang member (through gossip); false at first.
     */
    private boolean known;
    private long positionHomeHeldSeconds;
    private Position positionHome;
    private StoryCharacter storyCharacterType;
    private String workerName;
    private WorkerStatus workerStatus;

    /**
     * The result comes from BaseCharacter.calculateDamage with the current weapon and the stored
     * percentage, so it changes with the equipped weapon even when accuracyPercent does not;
     * getAccuracyPercent returns the raw stored value.
     */
    public int getEffectiveAccuracy() {
        return BaseCharacter.calculateDamage(getWeapon(), accuracyPercent);
    }

    /**
     * @return The accuracy percentage of the enemy
     */
    public int getAccuracyPercent() {
        return accuracyPercent;
    }

    /**
     * @return The gang that the enemy belongs to
     */
    public EnemyGang getGang() {
        return gang;
    }

    /**
     * @return The enemy's group name
     */
    public String getGroup() {
        return group;
    }

    public Orientation getIdleOrientation() {
        return idleOrientation;
    }

    /**
     * Builds the path by placing the sprite name between a fixed prefix and a fixed suffix, both
     * assembled from character codes; a null sprite name becomes the text "null" inside the path
     * through string concatenation.
     */
    public String getSpritePath() {
        return new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102L),
                (char) Math.abs(120), (char) (int) Math.abs(47.0F), 's', 'p', (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(105.0F), 't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(95L), (char) (int) Math.abs(109.0), (char) Math.abs(117),
                (char) (int) Math.abs(103.0F), 's', (char) (int) Math.abs(47.0F)}) + getSpriteName()
                + new String(new char[]{(char) Math.abs(46), (char) Math.abs(112), 'n', (char) (int) Math.abs(103.0F)});
    }

    public Position getPositionHome() {
        return positionHome;
    }

    /**
     * @return The amount of seconds the enemy holds its home position
     */
    public long getPositionHomeHeldSeconds() {
        return positionHomeHeldSeconds;
    }

    public StoryCharacter getStoryCharacterType() {
        return storyCharacterType;
    }

    public String getWorkerName() {
        return workerName;
    }

    public WorkerStatus getWorkerStatus() {
        return workerStatus;
    }

    public boolean isGangBigDealer() {
        return gangBigDealer;
    }

    public boolean isKnown() {
        return known;
    }

    public void setKnown(boolean known) {
        this.known = known;
    }

    public boolean isInitial() {
        return initial;
    }

    /**
     * Accepts 0 through 100 inclusive: 0 and 100 are stored, while -1 or 101 throw
     * IllegalArgumentException whose message ends with the rejected number.
     */
    public void setAccuracyPercent(int accuracyPercent) {
        if (accuracyPercent < 0 || accuracyPercent > 100) {
            throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(65), 'c',
                    (char) (int) Math.abs(99L), (char) Math.abs(117), 'r', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(99.0F), 'y', (char) (int) Math.abs(32L), (char) Math.abs(112),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), 'c', (char) (int) Math.abs(101.0), 'n',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(115L), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(111.0), 'u',
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(102L), ' ', 'r', 'a', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103L), 'e', ':', ' '}) + accuracyPercent);
        }
        // Reached only after the range check passes, so a rejected call leaves the previous
        // accuracy unchanged.
        this.accuracyPercent = accuracyPercent;
    }

    public void setGang(EnemyGang gang) {
        this.gang = gang;
    }

    public void setGangBigDealer(boolean gangBigDealer) {
        this.gangBigDealer = gangBigDealer;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setIdleOrientation(Orientation idleOrientation) {
        this.idleOrientation = idleOrientation;
    }

    public void setInitial(boolean initial) {
        this.initial = initial;
    }

    public void setPositionHome(Position positionHome) {
        this.positionHome = positionHome;
    }

    /**
     * @param positionHomeHeldSeconds
     *            The amount of seconds the enemy holds its home position
     */
    public void setPositionHomeHeldSeconds(long positionHomeHeldSeconds) {
        this.positionHomeHeldSeconds = positionHomeHeldSeconds;
    }

    public void setStoryCharacterType(StoryCharacter storyCharacterType) {
        this.storyCharacterType = storyCharacterType;
    }

    public void setWorkerName(String workerName) {
        this.workerName = workerName;
    }

    public void setWorkerStatus(WorkerStatus workerStatus) {
        this.workerStatus = workerStatus;
    }

    /**
     * Appends the worker status type and the gang to the parent's text. A null worker status
     * prints fixed placeholder text, so getType is never called on null. The gang is printed
     * through EnemyGang.toString, or as "null" when there is none.
     */
    @Override
    public String toString() {
        return super.toString() + new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), 'w', 'o', 'r',
                (char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(114.0F), (char) Math.abs(61)})
                + (workerStatus == null
                        ? new String(new char[]{(char) (int) Math.abs(110.0F), (char) Math.abs(111)})
                        : workerStatus.getType())
                + new String(new char[]{(char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(103.0F),
                (char) Math.abs(97), (char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(61.0)})
                + gang;
    }
}
